ALTER TABLE AdDelivery ADD COLUMN call_to_action_button_colour TEXT
