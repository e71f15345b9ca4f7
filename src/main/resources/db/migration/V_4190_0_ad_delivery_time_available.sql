ALTER TABLE AdDelivery ADD COLUMN time_available INTEGER
