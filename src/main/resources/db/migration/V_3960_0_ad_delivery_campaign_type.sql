ALTER TABLE AdDelivery ADD COLUMN campaign_type TEXT
