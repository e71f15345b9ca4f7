CREATE TABLE AdTriggerEvents (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    utc_timestamp INTEGER,
    timezone_offset INTEGER,
    type INTEGER,
    params TEXT
)
