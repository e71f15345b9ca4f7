CREATE INDEX AdTriggers_ad_id_idx ON AdTriggers (ad_id)
