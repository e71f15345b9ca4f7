CREATE TABLE EocRules (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    dialled_number TEXT,
    action TEXT,
    param TEXT,
    start_date INTEGER,
    expiration_date INTEGER,
    run_once INTEGER,
    run INTEGER
)
