CREATE TABLE Token (username TEXT, access_token TEXT, refresh_token TEXT)
