-- The tables this module reads; column names are the entity field names.
CREATE TABLE IF NOT EXISTS MovieFile (
	filePath VARCHAR(4000) PRIMARY KEY,
	fileName VARCHAR(1000),
	mediaType VARCHAR(20),
	mediaGroup VARCHAR(100),
	region VARCHAR(100),
	partNo VARCHAR(100),
	coverUrl VARCHAR(2000),
	title VARCHAR(2000),
	releasedDate VARCHAR(50),
	maker VARCHAR(200),
	label VARCHAR(200),
	director VARCHAR(200),
	"desc" VARCHAR(10000),
	refUrl VARCHAR(2000),
	metaAudioCodec VARCHAR(100),
	metaVideoCodec VARCHAR(100),
	metaScreenSize VARCHAR(100),
	metaEncoder VARCHAR(200),
	metaCreationTime VARCHAR(100),
	metaTitle VARCHAR(1000),
	metaComment VARCHAR(2000),
	partGubun VARCHAR(100),
	fileUUID VARCHAR(100),
	regDate VARCHAR(50),
	entName VARCHAR(2000),
	category VARCHAR(2000),
	myTag VARCHAR(2000),
	myGroup VARCHAR(2000),
	volumeSN VARCHAR(100),
	folderPath VARCHAR(4000),
	fileDate VARCHAR(50),
	fileSize BIGINT,
	myRate INT,
	netRate INT,
	videoLengthFile INT,
	indexStatus INT,
	thumb BLOB,
	cover BLOB
);
CREATE INDEX IF NOT EXISTS MovieFile_fileUUID ON MovieFile(fileUUID);

CREATE TABLE IF NOT EXISTS Actor (
	entName VARCHAR(200) PRIMARY KEY,
	entId VARCHAR(100),
	entType VARCHAR(100),
	entGubun VARCHAR(100),
	entNation VARCHAR(100),
	debut VARCHAR(50),
	birthDate VARCHAR(50),
	entImageUrl VARCHAR(2000),
	height VARCHAR(50),
	"desc" VARCHAR(10000),
	refUrl VARCHAR(2000),
	entNameKor VARCHAR(200),
	entNameJap VARCHAR(200),
	bodySize VARCHAR(100),
	cupSize VARCHAR(20),
	myRate INT,
	entImage BLOB
);

CREATE TABLE IF NOT EXISTS CategoryNew (
	categoryType VARCHAR(100),
	categoryGroup VARCHAR(100),
	categoryName VARCHAR(200),
	categoryNameKor VARCHAR(200),
	categoryNameJap VARCHAR(200),
	"desc" VARCHAR(10000),
	refUrl VARCHAR(2000),
	flag VARCHAR(20),
	sortNo INT,
	myRate INT,
	myTag INT,
	PRIMARY KEY (categoryType, categoryName)
);

CREATE TABLE IF NOT EXISTS MyGroup (
	groupId INT PRIMARY KEY,
	parentGroupId INT,
	sortNo INT,
	groupName VARCHAR(200),
	status VARCHAR(20),
	mediaType VARCHAR(20),
	groupType VARCHAR(50),
	iconName VARCHAR(200),
	groupDesc VARCHAR(2000),
	regDate VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS NationGroup (
	mediaType VARCHAR(20),
	nationGroup VARCHAR(100),
	nationName VARCHAR(200),
	description VARCHAR(2000),
	icon VARCHAR(200),
	sortNo INT,
	PRIMARY KEY (mediaType, nationGroup)
);
