ALTER TABLE AdDelivery ADD COLUMN ad_delay_timer_enabled INTEGER
