ALTER TABLE AdTriggers ADD COLUMN package_name TEXT
