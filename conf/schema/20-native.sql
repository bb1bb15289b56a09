-- The native content engine (com.melrelix.agents.data.asys.nativeMain) on PostgreSQL (dbType 9):
-- its tables and the sp_asys* procedures that nativeSql, nativeSqlPostgreSql and nativeSqlBatch call.
-- Procedures that return rows are functions returning a refcursor ("{ ? = call sp(..)}", read by
-- nativeSqlPostgreSql); the others are procedures: the pool connects with escapeSyntaxCallMode=
-- callIfNoReturn, so "{call sp(..)}" runs them with CALL. Column names and orders follow the code's SQL (inserts
-- without a column list rely on the order) and its rs.getX("Col") reads. Loaded after 10-data.sql.
-- Generated user index tables (nativeCmdAdmIndex.buildTableCreate) go into tablespace ASYSINDEX,
-- which .ci/setup-native.sh creates.

-- storage definitions (asysadmin.asysArchive, asysVolume, asysFilter, asysCCache, asysCClass)
CREATE TABLE IF NOT EXISTS asysArchive (
	ArchiveId varchar(16) NOT NULL PRIMARY KEY,
	Descr varchar(255) NOT NULL DEFAULT '',
	ServerId varchar(16) NOT NULL DEFAULT '',
	MachineRank integer NOT NULL DEFAULT 0,
	DomainRank integer NOT NULL DEFAULT 0,
	UsageAlgorithm integer NOT NULL DEFAULT 0,
	AdminSClass varchar(16) NOT NULL DEFAULT '',
	BlockSize integer NOT NULL DEFAULT 1,
	AutoWritable integer NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS asysArchiveVolume (
	ArchiveId varchar(16) NOT NULL,
	VolumeId char(16) NOT NULL,
	FillOrder integer NOT NULL DEFAULT 0,
	PRIMARY KEY (ArchiveId, VolumeId)
);

CREATE TABLE IF NOT EXISTS asysArchiveFilter (
	ArchiveId varchar(16) NOT NULL,
	FilterId varchar(16) NOT NULL,
	Usage integer NOT NULL DEFAULT 0,
	Parms varchar(255),
	PRIMARY KEY (ArchiveId, FilterId)
);

CREATE TABLE IF NOT EXISTS asysVolume (
	VolumeId char(16) NOT NULL PRIMARY KEY,
	Descr varchar(255) NOT NULL DEFAULT '',
	MaxSpace bigint NOT NULL DEFAULT 0,
	SpaceLeft bigint NOT NULL DEFAULT 0,
	RecoverSpace integer NOT NULL DEFAULT 0,
	Status integer NOT NULL DEFAULT 0,
	AdminSClass varchar(16) NOT NULL DEFAULT '',
	Parameter varchar(255),
	UsableSpace bigint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS asysFilter (
	FilterId varchar(16) NOT NULL PRIMARY KEY,
	Descr varchar(255) NOT NULL DEFAULT '',
	Type integer NOT NULL DEFAULT 0,
	ModuleName varchar(255) NOT NULL DEFAULT '',
	TypesSupported varchar(255),
	AdminSClass varchar(16) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS asysCache (
	CacheId varchar(16) NOT NULL PRIMARY KEY,
	Descr varchar(255) NOT NULL DEFAULT '',
	MaxSize bigint NOT NULL DEFAULT 0,
	CurrentSize bigint NOT NULL DEFAULT 0,
	ArchiveId varchar(16) NOT NULL DEFAULT '',
	OverflowAction integer NOT NULL DEFAULT 0,
	AdminSClass varchar(16) NOT NULL DEFAULT '',
	CacheType integer NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS asysCacheObject (
	CacheId varchar(16) NOT NULL,
	ElementId char(16) NOT NULL,
	LastAccess timestamp,
	PRIMARY KEY (CacheId, ElementId)
);

CREATE TABLE IF NOT EXISTS asysContentClass (
	ContentClassId varchar(16) NOT NULL PRIMARY KEY,
	Descr varchar(255) NOT NULL DEFAULT '',
	UserSClass varchar(16) NOT NULL DEFAULT '',
	AdminSClass varchar(16) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS asysContentState (
	ContentClassId varchar(16) NOT NULL,
	StateId varchar(16) NOT NULL,
	PRIMARY KEY (ContentClassId, StateId)
);

CREATE TABLE IF NOT EXISTS asysState (
	StateId varchar(16) NOT NULL PRIMARY KEY,
	Descr varchar(255) NOT NULL DEFAULT '',
	Timing integer NOT NULL DEFAULT 0,
	Condition varchar(1024),
	AdminSClass varchar(16) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS asysStateLocation (
	StateId varchar(16) NOT NULL,
	Location varchar(255) NOT NULL,
	LocationType integer NOT NULL DEFAULT 0,
	PRIMARY KEY (StateId, Location)
);

CREATE TABLE IF NOT EXISTS asysMigStatus (
	ContentClassId varchar(16) NOT NULL,
	BeginCond varchar(255),
	EndCond varchar(255),
	MachineId varchar(64) NOT NULL DEFAULT ''
);

-- one row a migration run (nativeCmdBatchMigrate, sp_asysAddMigStat)
CREATE TABLE IF NOT EXISTS asysMigStat (
	StartTime varchar(32),
	EndTime varchar(32),
	StartElementId varchar(255),
	EndElementId varchar(255),
	Duration varchar(32),
	ServerId varchar(64),
	ContentClassId varchar(16),
	CopyArchive varchar(255),
	DeleteArchive varchar(255),
	CopyCount bigint,
	DeleteCount bigint,
	ErrorMsg varchar(2048),
	EndType varchar(32)
);

-- element classes (asysadmin.asysEClass)
CREATE TABLE IF NOT EXISTS asysEClass (
	EClassId varchar(16) NOT NULL PRIMARY KEY,
	Descr varchar(255) NOT NULL DEFAULT '',
	InternalContainer integer NOT NULL DEFAULT 0,
	ExternalContainer integer NOT NULL DEFAULT 0,
	DynamicContainer integer NOT NULL DEFAULT 0,
	UserSClass varchar(16) NOT NULL DEFAULT '',
	AdminSClass varchar(16) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS asysEClassAttribute (
	EClassId varchar(16) NOT NULL,
	AttrName varchar(64) NOT NULL,
	AttrValue varchar(1024),
	PRIMARY KEY (EClassId, AttrName)
);

CREATE TABLE IF NOT EXISTS asysEClassRestrict (
	EClassId varchar(16) NOT NULL,
	RestrictType integer NOT NULL,
	Value varchar(255) NOT NULL
);

-- field types and user indexes (asysadmin.asysFieldType, asysOpenIndex)
CREATE TABLE IF NOT EXISTS asysFieldType (
	FieldTypeId varchar(16) NOT NULL PRIMARY KEY,
	Descr varchar(255) NOT NULL DEFAULT '',
	SqlType integer NOT NULL DEFAULT 1,
	EntryLength integer NOT NULL DEFAULT 0,
	EntryMask varchar(255),
	CanSearch integer NOT NULL DEFAULT 0,
	Required integer NOT NULL DEFAULT 0,
	ListType integer NOT NULL DEFAULT 0,
	HasDepth integer NOT NULL DEFAULT 0,
	IndexValidationModule varchar(255),
	SearchValidationModule varchar(255),
	AdminSClass varchar(16) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS asysFieldList (
	FieldTypeId varchar(16) NOT NULL,
	ListItem varchar(255) NOT NULL,
	PRIMARY KEY (FieldTypeId, ListItem)
);

CREATE TABLE IF NOT EXISTS asysIndexes (
	IndexId varchar(16) NOT NULL PRIMARY KEY,
	Descr varchar(255) NOT NULL DEFAULT '',
	EngineId varchar(16) NOT NULL DEFAULT '',
	UserSClass varchar(16) NOT NULL DEFAULT '',
	AdminSClass varchar(16) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS asysOpenIndex (
	IndexId varchar(16) NOT NULL PRIMARY KEY,
	UserTable varchar(64) NOT NULL,
	HasElements integer NOT NULL DEFAULT 1,
	HasDuplicates integer NOT NULL DEFAULT 0,
	SecureColumn varchar(64),
	IndexValidationModule varchar(255),
	SearchValidationModule varchar(255),
	IndexType integer NOT NULL DEFAULT 0,
	ElementType integer NOT NULL DEFAULT 1,
	Status integer NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS asysOpenIndexFields (
	IndexId varchar(16) NOT NULL,
	UserColumn varchar(64) NOT NULL,
	Descr varchar(255) NOT NULL DEFAULT '',
	FieldTypeId varchar(16) NOT NULL,
	UserSClass varchar(16) NOT NULL DEFAULT '',
	ColOrder integer NOT NULL DEFAULT 0,
	PRIMARY KEY (IndexId, UserColumn)
);

CREATE TABLE IF NOT EXISTS asysOpenIndexLinks (
	IndexId varchar(16) NOT NULL,
	SrcFieldList varchar(1024),
	DstFieldList varchar(1024),
	LinkType integer NOT NULL DEFAULT 0,
	LinkIndexId varchar(16) NOT NULL
);

-- elements and their content (instance tables)
CREATE TABLE IF NOT EXISTS asysElement (
	ElementId char(16) NOT NULL PRIMARY KEY,
	Descr varchar(255),
	UserSClass varchar(16) NOT NULL DEFAULT '',
	EClassId varchar(16) NOT NULL DEFAULT '',
	Expiration timestamp
);

-- the further element fields of sp_asysAddElementXedrm
CREATE TABLE IF NOT EXISTS asysElementXedrm (
	ElementId char(16) NOT NULL PRIMARY KEY,
	Uuid varchar(64),
	Creator varchar(64),
	CreateDate timestamp,
	Modifier varchar(64),
	Modified timestamp,
	Accessed timestamp,
	TransactionId bigint,
	DeleteFlag bigint,
	Status bigint,
	ParentAclId varchar(64)
);

CREATE TABLE IF NOT EXISTS asysElementAttr (
	ElementId char(16) NOT NULL,
	AttrName varchar(255) NOT NULL,
	AttrValue varchar(4000),
	Mandatory varchar(16),
	AttrType integer,
	Editor integer,
	Position integer,
	DoubleValue bigint,
	PRIMARY KEY (ElementId, AttrName)
);

CREATE TABLE IF NOT EXISTS asysContentElement (
	ElementId char(16) NOT NULL,
	VolumeId char(16) NOT NULL,
	FileKey varchar(1024) NOT NULL,
	FileSize bigint NOT NULL DEFAULT 0,
	CreateDate timestamp,
	LastAccess timestamp,
	ContentType integer NOT NULL DEFAULT 0,
	ContentClassId varchar(16),
	GeneralData varchar(1024),
	CheckHint integer NOT NULL DEFAULT 0,
	WriteDate timestamp,
	Retention integer NOT NULL DEFAULT 0,
	CheckSum varchar(255)
);
CREATE INDEX IF NOT EXISTS asysContentElement_El ON asysContentElement (ElementId);
CREATE INDEX IF NOT EXISTS asysContentElement_Vol ON asysContentElement (VolumeId, ElementId);

-- ContentId is an element id, or an external id for content of another engine
CREATE TABLE IF NOT EXISTS asysStaticContainer (
	ElementId char(16) NOT NULL,
	ContentId varchar(255) NOT NULL,
	ElementOrder integer NOT NULL DEFAULT 0,
	PRIMARY KEY (ElementId, ContentId)
);
CREATE INDEX IF NOT EXISTS asysStaticContainer_Co ON asysStaticContainer (ContentId);

CREATE TABLE IF NOT EXISTS asysDynamicContainer (
	ElementId char(16) NOT NULL PRIMARY KEY,
	IndexId varchar(255),
	Criteria varchar(4000)
);

CREATE TABLE IF NOT EXISTS asysXRef (
	ElementId char(16) NOT NULL,
	AttachId varchar(255) NOT NULL,
	Descr varchar(255),
	Connect varchar(1024),
	Content varchar(1024),
	ContentType integer NOT NULL DEFAULT 0,
	IsRedaction integer NOT NULL DEFAULT 0,
	UserSClass varchar(16) NOT NULL DEFAULT '',
	PRIMARY KEY (ElementId, AttachId)
);

CREATE TABLE IF NOT EXISTS asysVersion (
	ElementId char(16) NOT NULL PRIMARY KEY,
	CurrentVersion varchar(16) NOT NULL,
	CurrentRevision varchar(16) NOT NULL,
	Status integer NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS asysVersionStatus (
	ElementId char(16) NOT NULL,
	Version varchar(16) NOT NULL,
	CheckOut varchar(64) NOT NULL DEFAULT '',
	CheckTimeout integer NOT NULL DEFAULT 0,
	PRIMARY KEY (ElementId, Version)
);

CREATE TABLE IF NOT EXISTS asysVersionElement (
	ElementId char(16) NOT NULL,
	CompElement char(16) NOT NULL,
	Version varchar(16) NOT NULL,
	Revision varchar(16) NOT NULL,
	PRIMARY KEY (ElementId, Version, Revision)
);

CREATE TABLE IF NOT EXISTS asysVersionAction (
	ElementId char(16) NOT NULL,
	Version varchar(16) NOT NULL,
	Revision varchar(16) NOT NULL,
	Action integer NOT NULL,
	Actor varchar(64),
	Occurred timestamp,
	Comment varchar(1024)
);

-- element ACLs (asysUsrElementAcl)
CREATE TABLE IF NOT EXISTS asysAdhocAuth (
	ElementId char(16) NOT NULL,
	UserRole varchar(64) NOT NULL,
	Privilege varchar(64) NOT NULL,
	Descr varchar(255),
	PrivilegeType integer NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS asysAdhocAuth_El ON asysAdhocAuth (ElementId);

-- the recycle bin: a recycled element keeps its rows under ElementId; its places in containers and
-- index tables move to RecycleId (the id with 'r' as first character)
CREATE TABLE IF NOT EXISTS RECYCLEBIN_TBL (
	ElementId char(16) NOT NULL,
	RecycleId char(16) NOT NULL,
	RecycleType varchar(16) NOT NULL DEFAULT '',
	RecycleUser varchar(64),
	RecycleDate timestamp,
	RecycleInfo varchar(4000)
);

-- ---------------------------------------------------------------------------------------------
-- elements
CREATE OR REPLACE PROCEDURE sp_asysAddElement(p_eid varchar, p_descr varchar, p_sclass varchar, p_eclass varchar)
AS $$
BEGIN
	INSERT INTO asysElement (ElementId, Descr, UserSClass, EClassId) VALUES (p_eid, p_descr, p_sclass, p_eclass);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddElementXedrm(p_eid varchar, p_descr varchar, p_sclass varchar, p_eclass varchar,
	p_expiration timestamp, p_uuid varchar, p_creator varchar, p_createdate timestamp, p_modifier varchar,
	p_modified timestamp, p_accessed timestamp, p_transaction bigint, p_delete bigint, p_status bigint, p_parentaclid varchar)
AS $$
BEGIN
	INSERT INTO asysElement (ElementId, Descr, UserSClass, EClassId, Expiration) VALUES (p_eid, p_descr, p_sclass, p_eclass, p_expiration);
	INSERT INTO asysElementXedrm VALUES (p_eid, p_uuid, p_creator, p_createdate, p_modifier, p_modified, p_accessed,
		p_transaction, p_delete, p_status, p_parentaclid);
END; $$ LANGUAGE plpgsql;

-- deletes the element and what hangs on it (its content rows too: the content delete only asks the
-- archive agents to remove the files), under its id and under its recycle id
CREATE OR REPLACE PROCEDURE sp_asysDelElement(p_eid varchar, p_reid varchar)
AS $$
BEGIN
	DELETE FROM asysContentElement WHERE ElementId = p_eid;
	DELETE FROM asysCacheObject WHERE ElementId = p_eid;
	DELETE FROM asysElementAttr WHERE ElementId = p_eid;
	DELETE FROM asysElementXedrm WHERE ElementId = p_eid;
	DELETE FROM asysStaticContainer WHERE ElementId = p_eid OR ContentId = p_eid OR ContentId = p_reid;
	DELETE FROM asysDynamicContainer WHERE ElementId = p_eid;
	DELETE FROM asysXRef WHERE ElementId = p_eid;
	DELETE FROM RECYCLEBIN_TBL WHERE ElementId = p_eid;
	DELETE FROM asysElement WHERE ElementId = p_eid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetElementRecord(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, Descr, UserSClass, EClassId FROM asysElement WHERE ElementId = p_eid;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdElementDescr(p_eid varchar, p_descr varchar)
AS $$
BEGIN
	UPDATE asysElement SET Descr = p_descr WHERE ElementId = p_eid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdSecureClass(p_eid varchar, p_sclass varchar)
AS $$
BEGIN
	UPDATE asysElement SET UserSClass = p_sclass WHERE ElementId = p_eid;
END; $$ LANGUAGE plpgsql;

-- recycle bin
CREATE OR REPLACE PROCEDURE sp_asysRecycleElement(p_eid varchar, p_reid varchar)
AS $$
BEGIN
	UPDATE asysStaticContainer SET ContentId = p_reid WHERE ContentId = p_eid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysRestoreElement(p_eid varchar, p_reid varchar)
AS $$
BEGIN
	UPDATE asysStaticContainer SET ContentId = p_eid WHERE ContentId = p_reid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddElementToRecycleBin(p_eid varchar, p_reid varchar, p_type varchar, p_user varchar,
	p_date timestamp, p_info varchar)
AS $$
BEGIN
	INSERT INTO RECYCLEBIN_TBL (ElementId, RecycleId, RecycleType, RecycleUser, RecycleDate, RecycleInfo)
		VALUES (p_eid, p_reid, p_type, p_user, p_date, p_info);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysDelElementRecycleBin(p_eid varchar, p_type varchar)
AS $$
BEGIN
	DELETE FROM RECYCLEBIN_TBL WHERE ElementId = p_eid AND RecycleType = p_type;
END; $$ LANGUAGE plpgsql;

-- element attributes
CREATE OR REPLACE FUNCTION sp_asysGetElementAttrs(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, AttrName, AttrValue FROM asysElementAttr WHERE ElementId = p_eid ORDER BY AttrName;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddElementAttr(p_eid varchar, p_attr varchar, p_val varchar)
AS $$
BEGIN
	INSERT INTO asysElementAttr (ElementId, AttrName, AttrValue) VALUES (p_eid, p_attr, p_val);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdElementAttr(p_eid varchar, p_attr varchar, p_val varchar)
AS $$
BEGIN
	UPDATE asysElementAttr SET AttrValue = p_val WHERE ElementId = p_eid AND AttrName = p_attr;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddElementAttrXedrm(p_eid varchar, p_attr varchar, p_val varchar, p_mandatory varchar,
	p_type integer, p_editor integer, p_position integer, p_double bigint)
AS $$
BEGIN
	INSERT INTO asysElementAttr (ElementId, AttrName, AttrValue, Mandatory, AttrType, Editor, Position, DoubleValue)
		VALUES (p_eid, p_attr, p_val, p_mandatory, p_type, p_editor, p_position, p_double);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysDelElementAttr(p_eid varchar, p_attr varchar)
AS $$
BEGIN
	DELETE FROM asysElementAttr WHERE ElementId = p_eid AND AttrName = p_attr;
END; $$ LANGUAGE plpgsql;

-- content elements
CREATE OR REPLACE PROCEDURE sp_asysAddContentElement(p_eid varchar, p_volid varchar, p_key varchar, p_size bigint,
	p_createdate timestamp, p_lastaccess timestamp, p_ctype integer, p_cclass varchar, p_gendata varchar,
	p_checkhint integer, p_writedate timestamp, p_retention integer, p_checksum varchar)
AS $$
BEGIN
	INSERT INTO asysContentElement (ElementId, VolumeId, FileKey, FileSize, CreateDate, LastAccess, ContentType,
		ContentClassId, GeneralData, CheckHint, WriteDate, Retention, CheckSum)
		VALUES (p_eid, p_volid, p_key, p_size, p_createdate, p_lastaccess, p_ctype, p_cclass, p_gendata,
		p_checkhint, p_writedate, p_retention, p_checksum);
END; $$ LANGUAGE plpgsql;

-- the 12-value form (batch insert, sizes bound as int)
CREATE OR REPLACE PROCEDURE sp_asysAddContentElement(p_eid varchar, p_volid varchar, p_key varchar, p_size bigint,
	p_createdate timestamp, p_lastaccess timestamp, p_ctype integer, p_cclass varchar, p_gendata varchar,
	p_checkhint integer, p_writedate timestamp, p_retention integer)
AS $$
BEGIN
	CALL sp_asysAddContentElement(p_eid, p_volid, p_key, p_size, p_createdate, p_lastaccess, p_ctype, p_cclass,
		p_gendata, p_checkhint, p_writedate, p_retention, NULL::varchar);
END; $$ LANGUAGE plpgsql;

-- a migrated copy: replaces the element's row on that volume if there is one
CREATE OR REPLACE PROCEDURE sp_asysAddContentElementEx(p_eid varchar, p_volid varchar, p_key varchar, p_size bigint,
	p_createdate timestamp, p_lastaccess timestamp, p_ctype integer, p_cclass varchar, p_gendata varchar,
	p_checkhint integer, p_writedate timestamp, p_retention integer, p_checksum varchar)
AS $$
BEGIN
	DELETE FROM asysContentElement WHERE ElementId = p_eid AND VolumeId = p_volid;
	CALL sp_asysAddContentElement(p_eid, p_volid, p_key, p_size, p_createdate, p_lastaccess, p_ctype, p_cclass,
		p_gendata, p_checkhint, p_writedate, p_retention, p_checksum);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdContentSize(p_eid varchar, p_key varchar, p_size bigint)
AS $$
BEGIN
	UPDATE asysContentElement SET FileSize = p_size WHERE ElementId = p_eid AND FileKey = p_key;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdContentElement(p_eid varchar, p_oldvol varchar, p_newvol varchar, p_newkey varchar,
	p_newsize bigint, p_oldchksum varchar, p_newchksum varchar)
AS $$
BEGIN
	UPDATE asysContentElement SET VolumeId = p_newvol, FileKey = p_newkey, FileSize = p_newsize, CheckSum = p_newchksum,
		WriteDate = CURRENT_TIMESTAMP
		WHERE ElementId = p_eid AND VolumeId = p_oldvol;
END; $$ LANGUAGE plpgsql;

-- p_oldloc is a FileKey pattern (LIKE); p_newloc is kept as the content's new location, '' clears it
CREATE OR REPLACE PROCEDURE sp_asysUpdContentRetention(p_oldloc varchar, p_newloc varchar, p_retention integer)
AS $$
BEGIN
	UPDATE asysContentElement SET Retention = p_retention, GeneralData = p_newloc WHERE FileKey LIKE p_oldloc;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysDelContentElement(p_eid varchar, p_volid varchar)
AS $$
BEGIN
	DELETE FROM asysContentElement WHERE ElementId = p_eid AND VolumeId = p_volid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdContentElementAccess(p_eid varchar, p_volid varchar, p_lastaccess timestamp)
AS $$
BEGIN
	UPDATE asysContentElement SET LastAccess = p_lastaccess WHERE ElementId = p_eid AND VolumeId = p_volid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdContentClass(p_eid varchar, p_cclass varchar)
AS $$
BEGIN
	UPDATE asysContentElement SET ContentClassId = p_cclass WHERE ElementId = p_eid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdContentStatusData(p_eid varchar, p_data varchar, p_checkhint integer)
AS $$
BEGIN
	UPDATE asysContentElement SET GeneralData = p_data, CheckHint = p_checkhint WHERE ElementId = p_eid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdContentCheck(p_eid varchar, p_checkhint integer)
AS $$
BEGIN
	UPDATE asysContentElement SET CheckHint = p_checkhint WHERE ElementId = p_eid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetContentStatusData(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT GeneralData, CheckHint FROM asysContentElement WHERE ElementId = p_eid;
	RETURN c;
END; $$ LANGUAGE plpgsql;

-- element, volume, key, size, created, last access, type, class, written, retention, checksum
CREATE OR REPLACE FUNCTION sp_asysGetElementArchives(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, VolumeId, FileKey, FileSize, CreateDate, LastAccess, ContentType, ContentClassId,
		WriteDate, Retention, CheckSum FROM asysContentElement WHERE ElementId = p_eid;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_maskGetElementArchives(p_eid varchar)
RETURNS refcursor AS $$
BEGIN
	RETURN sp_asysGetElementArchives(p_eid);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetElemsByVol(p_vid varchar, p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT a.ElementId, a.VolumeId, a.FileKey, a.FileSize, a.CreateDate, a.LastAccess, a.ContentType,
		a.ContentClassId, b.EClassId FROM asysContentElement a, asysElement b
		WHERE a.VolumeId = p_vid AND b.ElementId = a.ElementId AND a.ElementId > p_eid ORDER BY a.ElementId;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdVolumeStatus(p_volid varchar, p_left numeric, p_status integer)
AS $$
BEGIN
	UPDATE asysVolume SET SpaceLeft = p_left, Status = p_status WHERE VolumeId = p_volid;
END; $$ LANGUAGE plpgsql;

-- checksums (de-duplication, asysAgentData.m_checkSum 1940): volume and key of content with this
-- checksum in the archive
CREATE OR REPLACE FUNCTION sp_asysGetCheckSum(p_arcid varchar, p_chksum varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT a.VolumeId, a.FileKey FROM asysContentElement a, asysArchiveVolume v
		WHERE v.ArchiveId = p_arcid AND a.VolumeId = v.VolumeId AND a.CheckSum = p_chksum LIMIT 1;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetCheckSumCnt(p_arcid varchar, p_key varchar, p_chksum varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT count(*) FROM asysContentElement a, asysArchiveVolume v
		WHERE v.ArchiveId = p_arcid AND a.VolumeId = v.VolumeId AND a.FileKey = p_key
		AND (p_chksum = '' OR a.CheckSum = p_chksum);
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetCheckSumOtherCnt(p_eid varchar, p_arcid varchar, p_key varchar, p_chksum varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT count(*) FROM asysContentElement a, asysArchiveVolume v
		WHERE v.ArchiveId = p_arcid AND a.VolumeId = v.VolumeId AND a.FileKey = p_key AND a.ElementId <> p_eid
		AND (p_chksum = '' OR a.CheckSum = p_chksum);
	RETURN c;
END; $$ LANGUAGE plpgsql;

-- content sharing one bundled file: keys LIKE p_key, element ids from p_start up to ids that begin
-- with p_end
CREATE OR REPLACE FUNCTION sp_asysGetBundledCnt(p_key varchar, p_start varchar, p_end varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT count(*) FROM asysContentElement WHERE FileKey LIKE p_key
		AND ElementId >= p_start AND substr(ElementId, 1, length(p_end)) <= p_end;
	RETURN c;
END; $$ LANGUAGE plpgsql;

-- static containers: p_eid is the content element, p_econ the container
CREATE OR REPLACE PROCEDURE sp_asysInsStaticContent(p_eid varchar, p_econ varchar)
AS $$
BEGIN
	INSERT INTO asysStaticContainer (ElementId, ContentId, ElementOrder)
		SELECT p_econ, p_eid, coalesce(max(ElementOrder), 0) + 1 FROM asysStaticContainer WHERE ElementId = p_econ;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysRemStaticContent(p_eid varchar, p_econ varchar)
AS $$
BEGIN
	DELETE FROM asysStaticContainer WHERE ElementId = p_econ AND ContentId = p_eid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysReorderStaticContent(p_eid varchar, p_econ varchar, p_order integer)
AS $$
DECLARE o integer;
BEGIN
	SELECT ElementOrder INTO o FROM asysStaticContainer WHERE ElementId = p_econ AND ContentId = p_eid;
	UPDATE asysStaticContainer SET ElementOrder = ElementOrder + sign(o - p_order)
		WHERE ElementId = p_econ AND ContentId <> p_eid AND ElementOrder BETWEEN least(o, p_order) AND greatest(o, p_order);
	UPDATE asysStaticContainer SET ElementOrder = p_order WHERE ElementId = p_econ AND ContentId = p_eid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetStaticContentI(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT a.ElementId, a.Descr, a.UserSClass, a.EClassId FROM asysElement a, asysStaticContainer b
		WHERE b.ElementId = p_eid AND a.ElementId = b.ContentId ORDER BY b.ElementOrder;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetStaticContentE(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ContentId FROM asysStaticContainer WHERE ElementId = p_eid
		AND ContentId NOT IN (SELECT ElementId FROM asysElement) ORDER BY ElementOrder;
	RETURN c;
END; $$ LANGUAGE plpgsql;

-- the folders directly inside a folder: contained elements whose class is a container
CREATE OR REPLACE FUNCTION sp_asysGetSubFolders(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT a.ElementId FROM asysElement a, asysStaticContainer b, asysEClass e
		WHERE b.ElementId = p_eid AND a.ElementId = b.ContentId AND e.EClassId = a.EClassId AND e.InternalContainer = 1
		ORDER BY b.ElementOrder;
	RETURN c;
END; $$ LANGUAGE plpgsql;

-- dynamic containers
CREATE OR REPLACE FUNCTION sp_asysGetDynamicContainer(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, IndexId, Criteria FROM asysDynamicContainer WHERE ElementId = p_eid;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddDynamicContainer(p_eid varchar, p_index varchar, p_criteria varchar)
AS $$
BEGIN
	INSERT INTO asysDynamicContainer (ElementId, IndexId, Criteria) VALUES (p_eid, p_index, p_criteria);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdDynamicContainer(p_eid varchar, p_index varchar, p_criteria varchar)
AS $$
BEGIN
	UPDATE asysDynamicContainer SET IndexId = p_index, Criteria = p_criteria WHERE ElementId = p_eid;
END; $$ LANGUAGE plpgsql;

-- cross references
CREATE OR REPLACE FUNCTION sp_asysGetXRefs(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, AttachId, Descr, Connect, Content, ContentType, IsRedaction, UserSClass
		FROM asysXRef WHERE ElementId = p_eid ORDER BY AttachId;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetXRefRecord(p_eid varchar, p_attach varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT UserSClass FROM asysXRef WHERE ElementId = p_eid AND AttachId = p_attach;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddXRef(p_eid varchar, p_attach varchar, p_descr varchar, p_connect varchar,
	p_content varchar, p_ctype integer, p_redact integer, p_sclass varchar)
AS $$
BEGIN
	INSERT INTO asysXRef (ElementId, AttachId, Descr, Connect, Content, ContentType, IsRedaction, UserSClass)
		VALUES (p_eid, p_attach, p_descr, p_connect, p_content, p_ctype, p_redact, p_sclass);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdXRef(p_eid varchar, p_attach varchar, p_descr varchar, p_connect varchar,
	p_content varchar, p_ctype integer, p_redact integer, p_sclass varchar)
AS $$
BEGIN
	UPDATE asysXRef SET Descr = p_descr, Connect = p_connect, Content = p_content, ContentType = p_ctype,
		IsRedaction = p_redact, UserSClass = p_sclass WHERE ElementId = p_eid AND AttachId = p_attach;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysDelXRef(p_eid varchar, p_attach varchar)
AS $$
BEGIN
	DELETE FROM asysXRef WHERE ElementId = p_eid AND AttachId = p_attach;
END; $$ LANGUAGE plpgsql;

-- caches
CREATE OR REPLACE PROCEDURE sp_asysUpdCacheSize(p_cache varchar, p_size numeric)
AS $$
BEGIN
	UPDATE asysCache SET CurrentSize = p_size WHERE CacheId = p_cache;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddCacheObject(p_cache varchar, p_eid varchar, p_date timestamp)
AS $$
BEGIN
	INSERT INTO asysCacheObject (CacheId, ElementId, LastAccess) VALUES (p_cache, p_eid, p_date);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdCacheObjectAccess(p_cache varchar, p_eid varchar, p_date timestamp)
AS $$
BEGIN
	UPDATE asysCacheObject SET LastAccess = p_date WHERE CacheId = p_cache AND ElementId = p_eid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetCacheObjects(p_cache varchar, p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT a.ElementId, b.VolumeId, b.FileKey, b.FileSize FROM asysCacheObject a, asysContentElement b
		WHERE a.CacheId = p_cache AND a.ElementId = b.ElementId AND a.ElementId > p_eid ORDER BY a.LastAccess;
	RETURN c;
END; $$ LANGUAGE plpgsql;

-- migration
CREATE OR REPLACE PROCEDURE sp_asysAddMigStatus(p_cclass varchar, p_begin varchar, p_end varchar, p_machine varchar)
AS $$
BEGIN
	DELETE FROM asysMigStatus WHERE ContentClassId = p_cclass AND MachineId = coalesce(p_machine, '');
	INSERT INTO asysMigStatus (ContentClassId, BeginCond, EndCond, MachineId) VALUES (p_cclass, p_begin, p_end, coalesce(p_machine, ''));
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetMigStatus(p_cclass varchar, p_machine varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT BeginCond, EndCond FROM asysMigStatus WHERE ContentClassId = p_cclass
		AND MachineId = coalesce(p_machine, '');
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetMigrationObjects(p_begin varchar, p_end varchar, p_cclass varchar, p_checkhint integer)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, VolumeId, FileKey, FileSize, CreateDate, LastAccess, ContentType, ContentClassId,
		GeneralData, CheckHint, WriteDate, Retention, CheckSum FROM asysContentElement
		WHERE ElementId >= p_begin AND ElementId < p_end AND ContentClassId = p_cclass AND CheckHint < p_checkhint
		ORDER BY ElementId;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddMigStat(p_start varchar, p_end varchar, p_seid varchar, p_eeid varchar,
	p_duration varchar, p_server varchar, p_cclass varchar, p_copyarc varchar, p_deletearc varchar,
	p_copycnt bigint, p_deletecnt bigint, p_errmsg varchar, p_endtype varchar)
AS $$
BEGIN
	INSERT INTO asysMigStat VALUES (p_start, p_end, p_seid, p_eeid, p_duration, p_server, p_cclass, p_copyarc,
		p_deletearc, p_copycnt, p_deletecnt, p_errmsg, p_endtype);
END; $$ LANGUAGE plpgsql;

-- versions
CREATE OR REPLACE FUNCTION sp_asysGetVersion(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, CurrentVersion, CurrentRevision, Status FROM asysVersion WHERE ElementId = p_eid;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddVersion(p_eid varchar, p_ver varchar, p_rev varchar, p_state integer)
AS $$
BEGIN
	INSERT INTO asysVersion (ElementId, CurrentVersion, CurrentRevision, Status) VALUES (p_eid, p_ver, p_rev, p_state);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdVersion(p_eid varchar, p_ver varchar, p_rev varchar, p_state integer)
AS $$
BEGIN
	UPDATE asysVersion SET CurrentVersion = p_ver, CurrentRevision = p_rev, Status = p_state WHERE ElementId = p_eid;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddVersionElement(p_eid varchar, p_comp varchar, p_ver varchar, p_rev varchar)
AS $$
BEGIN
	INSERT INTO asysVersionElement (ElementId, CompElement, Version, Revision) VALUES (p_eid, p_comp, p_ver, p_rev);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetVersionElement(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, CompElement, Version, Revision FROM asysVersionElement WHERE ElementId = p_eid
		ORDER BY Version, Revision;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddVersionStatus(p_eid varchar, p_ver varchar, p_user varchar, p_timeout integer)
AS $$
BEGIN
	INSERT INTO asysVersionStatus (ElementId, Version, CheckOut, CheckTimeout) VALUES (p_eid, p_ver, p_user, p_timeout);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysUpdVersionStatus(p_eid varchar, p_ver varchar, p_user varchar, p_timeout integer)
AS $$
BEGIN
	UPDATE asysVersionStatus SET CheckOut = p_user, CheckTimeout = p_timeout WHERE ElementId = p_eid AND Version = p_ver;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetVersionStatus(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, Version, CheckOut, CheckTimeout FROM asysVersionStatus WHERE ElementId = p_eid
		ORDER BY Version;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddVersionAction(p_eid varchar, p_ver varchar, p_rev varchar, p_action integer,
	p_user varchar, p_occurred timestamp, p_comment varchar)
AS $$
BEGIN
	INSERT INTO asysVersionAction (ElementId, Version, Revision, Action, Actor, Occurred, Comment)
		VALUES (p_eid, p_ver, p_rev, p_action, p_user, p_occurred, p_comment);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetVersionAction(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, Version, Revision, Action, Actor, Occurred, Comment FROM asysVersionAction
		WHERE ElementId = p_eid ORDER BY Occurred DESC;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetVerSpecAction(p_eid varchar, p_ver varchar, p_action integer)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, Version, Revision, Action, Actor, Occurred, Comment FROM asysVersionAction
		WHERE ElementId = p_eid AND Version = p_ver AND Action = p_action ORDER BY Occurred DESC;
	RETURN c;
END; $$ LANGUAGE plpgsql;

-- the checked-in revisions (action 2) with who and when
CREATE OR REPLACE FUNCTION sp_asysGetRevisionDetails(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT a.ElementId, a.CompElement, a.Version, a.Revision, b.Actor, b.Occurred, b.Comment
		FROM asysVersionElement a, asysVersionAction b
		WHERE a.ElementId = b.ElementId AND a.Version = b.Version AND a.Revision = b.Revision AND a.ElementId = p_eid
		AND b.Action = 2 ORDER BY b.Occurred DESC;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetVersionCnt(p_eid varchar, p_ver varchar, p_rev varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT count(ElementId) FROM asysVersionElement WHERE ElementId = p_eid AND Version = p_ver
		AND (coalesce(p_rev, '') = '' OR Revision = p_rev);
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sp_asysGetTimedoutCheckouts(p_now integer)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, Version, CheckOut, CheckTimeout FROM asysVersionStatus
		WHERE CheckOut <> '' AND CheckTimeout <> 0 AND CheckTimeout < p_now;
	RETURN c;
END; $$ LANGUAGE plpgsql;

-- the two elements of a check-in trade their content rows
CREATE OR REPLACE PROCEDURE sp_asysSwitchContentElement(p_eid varchar, p_neweid varchar)
AS $$
BEGIN
	UPDATE asysContentElement SET ElementId = CASE WHEN ElementId = p_eid THEN p_neweid ELSE p_eid END
		WHERE ElementId = p_eid OR ElementId = p_neweid;
END; $$ LANGUAGE plpgsql;

-- ACLs
CREATE OR REPLACE FUNCTION sp_asysGetACL(p_eid varchar)
RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT ElementId, UserRole, Privilege, Descr, PrivilegeType FROM asysAdhocAuth WHERE ElementId = p_eid
		ORDER BY UserRole;
	RETURN c;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysAddACLEntry(p_eid varchar, p_role varchar, p_priv varchar, p_descr varchar, p_type integer)
AS $$
BEGIN
	INSERT INTO asysAdhocAuth (ElementId, UserRole, Privilege, Descr, PrivilegeType) VALUES (p_eid, p_role, p_priv, p_descr, p_type);
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysDelACLEntry(p_eid varchar, p_role varchar, p_priv varchar, p_descr varchar, p_type integer)
AS $$
BEGIN
	DELETE FROM asysAdhocAuth WHERE ElementId = p_eid AND UserRole = p_role AND Privilege = p_priv AND PrivilegeType = p_type;
END; $$ LANGUAGE plpgsql;

CREATE OR REPLACE PROCEDURE sp_asysDelAllACL(p_eid varchar)
AS $$
BEGIN
	DELETE FROM asysAdhocAuth WHERE ElementId = p_eid;
END; $$ LANGUAGE plpgsql;

-- the archive ARC1 of conf/conf.xml (the PROCESS agent's DEFARCHIVE) on server SERVER1, with one volume
INSERT INTO asysArchive (ArchiveId, Descr, ServerId, UsageAlgorithm, AdminSClass, BlockSize, AutoWritable)
	VALUES ('ARC1', 'file-system archive', 'SERVER1', 2, 'ADMIN', 1, 1);
INSERT INTO asysVolume (VolumeId, Descr, MaxSpace, SpaceLeft, Status, AdminSClass)
	VALUES ('VOL1', 'volume of ARC1', 1000000000, 1000000000, 1, 'ADMIN');
INSERT INTO asysArchiveVolume VALUES ('ARC1', 'VOL1', 1);
