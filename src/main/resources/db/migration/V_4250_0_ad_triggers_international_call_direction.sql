ALTER TABLE AdTriggers ADD COLUMN international_call_direction TEXT
