ALTER TABLE AdTriggers ADD COLUMN roaming_status TEXT
