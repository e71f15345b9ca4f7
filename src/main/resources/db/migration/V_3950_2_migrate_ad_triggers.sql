INSERT INTO AdTriggers (ad_id, trigger_type, destination_numbers, wifi_ssid_match)
    SELECT _id, trigger_type, destination_numbers, wifi_ssid_match FROM AdDelivery WHERE trigger_type IS NOT NULL
