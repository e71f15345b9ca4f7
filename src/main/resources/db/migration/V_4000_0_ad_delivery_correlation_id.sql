ALTER TABLE AdDelivery ADD COLUMN correlation_id TEXT
