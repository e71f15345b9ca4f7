ALTER TABLE AdDelivery ADD COLUMN ad_display_format TEXT
