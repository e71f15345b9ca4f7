ALTER TABLE AdDelivery ADD COLUMN reqapps_neg TEXT
