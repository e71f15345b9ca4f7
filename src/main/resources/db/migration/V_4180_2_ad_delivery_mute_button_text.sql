ALTER TABLE AdDelivery ADD COLUMN mute_button_text TEXT
