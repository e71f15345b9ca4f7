ALTER TABLE AdDelivery ADD COLUMN unmute_button_text TEXT
