CREATE TABLE DeferredCampaignInfo (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    campaign_id INTEGER,
    added_time INTEGER
)
