ALTER TABLE AdDelivery ADD COLUMN wifi_ssid_match TEXT
