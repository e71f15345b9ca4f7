ALTER TABLE AdDelivery ADD COLUMN mute_button_content_color TEXT
