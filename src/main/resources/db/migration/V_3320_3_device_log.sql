CREATE TABLE DeviceLog (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    start_date INTEGER,
    end_date INTEGER,
    mode_type TEXT,
    sent INTEGER
)
