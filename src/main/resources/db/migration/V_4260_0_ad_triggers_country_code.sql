ALTER TABLE AdTriggers ADD COLUMN country_code TEXT
