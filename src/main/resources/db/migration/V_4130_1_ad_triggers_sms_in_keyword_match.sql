ALTER TABLE AdTriggers ADD COLUMN sms_in_keyword_match TEXT
