ALTER TABLE AdTriggers ADD COLUMN network_name_match TEXT
