CREATE TABLE DayPart (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    ad INTEGER,
    start_time INTEGER,
    end_time INTEGER
)
