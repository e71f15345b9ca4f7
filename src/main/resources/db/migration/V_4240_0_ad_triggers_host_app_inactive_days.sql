ALTER TABLE AdTriggers ADD COLUMN host_app_inactive_days INTEGER
