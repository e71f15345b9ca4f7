ALTER TABLE AdTriggers ADD COLUMN min_duration TEXT
