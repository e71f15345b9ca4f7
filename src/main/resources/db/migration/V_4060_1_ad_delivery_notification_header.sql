ALTER TABLE AdDelivery ADD COLUMN notification_header TEXT
