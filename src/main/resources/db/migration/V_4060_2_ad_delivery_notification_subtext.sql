ALTER TABLE AdDelivery ADD COLUMN notification_subtext TEXT
