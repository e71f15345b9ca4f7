ALTER TABLE AdTriggers ADD COLUMN network_code_match TEXT
