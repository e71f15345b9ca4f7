ALTER TABLE AdDelivery ADD COLUMN mute_button_background_color TEXT
