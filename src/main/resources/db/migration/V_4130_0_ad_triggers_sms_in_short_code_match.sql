ALTER TABLE AdTriggers ADD COLUMN sms_in_short_code_match TEXT
