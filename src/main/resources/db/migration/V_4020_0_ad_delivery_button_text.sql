ALTER TABLE AdDelivery ADD COLUMN button_text TEXT
