ALTER TABLE AdDelivery ADD COLUMN ad_group_id TEXT
