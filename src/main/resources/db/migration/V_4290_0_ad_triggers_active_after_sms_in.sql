ALTER TABLE AdTriggers ADD COLUMN active_after_sms_in INTEGER
