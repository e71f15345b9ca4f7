ALTER TABLE AdDelivery ADD COLUMN mute_button_font_name TEXT
