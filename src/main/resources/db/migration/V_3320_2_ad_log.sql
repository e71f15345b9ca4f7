CREATE TABLE AdLog (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    delivery_id TEXT,
    campaign_id INTEGER,
    ad_id INTEGER,
    ad INTEGER,
    date_of_view INTEGER,
    date_of_save INTEGER,
    date_of_action INTEGER,
    view_duration INTEGER,
    hotkey TEXT,
    hotkey_data TEXT,
    ad_saved INTEGER,
    ad_shared INTEGER,
    sent INTEGER
)
