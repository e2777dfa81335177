CREATE TABLE FileUpload (origFileName TEXT, origFileSize INTEGER, zippedFileName TEXT, uploaded INTEGER, deviceID TEXT, eventID TEXT, ruleID INTEGER, compID INTEGER, userID TEXT, timeCreated INTEGER)
