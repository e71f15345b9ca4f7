ALTER TABLE AdDelivery ADD COLUMN mute_available INTEGER
