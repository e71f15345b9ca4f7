ALTER TABLE AdDelivery ADD COLUMN destination_numbers TEXT
