ALTER TABLE AdDelivery ADD COLUMN hotkey_data2 TEXT
