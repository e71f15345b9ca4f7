ALTER TABLE AdDelivery ADD COLUMN mute_button_font_size TEXT
