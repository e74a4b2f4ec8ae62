-- AngioCode database: the tables that the app reads and writes. ACDataBase runs this file when
-- the Users and Results tables are missing; statements are separated by form feeds, and a part
-- that starts with "--" is skipped. The EDP column of Results is added by ACDataBase's upgrade step.

CREATE TABLE Users (
	Id INTEGER PRIMARY KEY AUTOINCREMENT,
	LastName TEXT,
	FirstName TEXT,
	MiddleName TEXT,
	Comment TEXT,
	Gender INT,
	Birthday INT64,
	Height INT,
	Weight DOUBLE,
	SysP INT,
	DiaP INT,
	ImageId INT,
	Settings BLOB,
	CreationDate INT64,
	LastModified INT64
)

CREATE TABLE Results (
	CreationDate INT64,
	LastModified INT64,
	UserId INT REFERENCES Users(Id) ON DELETE CASCADE,
	ScanType INT,
	Duration INT,
	SysP INT,
	DiaP INT,
	HR INT,
	SpO2 DOUBLE,
	PI DOUBLE,
	VA INT,
	AIp75 DOUBLE,
	CurveTypeA INT,
	CurveTypeB INT,
	CurveTypeC INT,
	Stress INT,
	SL DOUBLE,
	PD INT,
	UserComment TEXT,
	SystemComment TEXT
)

CREATE TABLE RecycledUsers (
	Login TEXT,
	Password TEXT
)

CREATE TABLE RecycledResults (
	Login TEXT,
	CreationDate INT64
)
