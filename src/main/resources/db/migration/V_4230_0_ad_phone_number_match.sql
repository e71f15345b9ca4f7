ALTER TABLE AdTriggers ADD COLUMN phone_number_match TEXT
