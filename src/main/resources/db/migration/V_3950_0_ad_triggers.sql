CREATE TABLE AdTriggers (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    ad_id INTEGER,
    trigger_type INTEGER,
    destination_numbers TEXT,
    wifi_ssid_match TEXT
)
