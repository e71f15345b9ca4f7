CREATE TABLE AdGroups (
    group_id TEXT PRIMARY KEY,
    unit TEXT,
    freq INTEGER
)
