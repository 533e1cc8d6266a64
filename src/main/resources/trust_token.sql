-- Meta DB table of TrustTokenCreator (mstr.db.token.table and its mstr.db.token.column.* keys).
CREATE TABLE trust_token (
    web_instance VARCHAR(255) PRIMARY KEY,
    token_value  VARCHAR(1024) NOT NULL
);
