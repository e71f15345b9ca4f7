ALTER TABLE AdTriggers ADD COLUMN sms_activation_number TEXT
