-- Tables of the DATA agent's other engines (PostgreSQL): external search and file system
-- (searchext, filesystem), aggregate search (searchaggr), database gateway (db), notify (notify).
-- The LDAP auth manager's asysSecureClassExt/asysSecureAccessExt are in 10-data.sql.
-- Column order follows the engines' inserts, which list values by position; the names follow
-- their selects and updates.

-- searchext / filesystem: index rows themselves are asysIndexes (EngineId = the gateway)
create table asysExtIndexes (
	IndexId				varchar(64) not null primary key,
	Status				integer default 0,
	PHP					varchar(254),
	WorkSpace			varchar(254),
	SearchValidationModule	varchar(254)
);

create table asysExtIndexAttr (
	IndexId				varchar(64) not null,
	AttrName			varchar(64) not null,
	AttrValue			varchar(1024),
	primary key (IndexId, AttrName)
);

create table asysExtFields (
	IndexId				varchar(64) not null,
	FieldId				varchar(254) not null,
	FieldMap			varchar(254),
	FieldDesc			varchar(254),
	FieldOrder			integer default 0,
	FieldSize			integer default 0,
	FieldType			integer default 0,
	FieldMask			varchar(254),
	SearchValidationModule	varchar(254),
	primary key (IndexId, FieldId)
);

create table asysExtFieldMap (
	EngineId			varchar(64) not null,
	FieldMap			varchar(254) not null,
	FieldName			varchar(254),
	primary key (EngineId, FieldMap)
);

-- searchaggr
create table asysAggrIndex (
	IndexId				varchar(64) not null primary key,
	MissFieldAlg		integer default 0,
	FilterAlg			integer default 0,
	Status				integer default 0
);

create table asysAggrComp (
	IndexId				varchar(64) not null,
	CompIndexId			varchar(64) not null,
	primary key (IndexId, CompIndexId)
);

create table asysAggrFields (
	IndexId				varchar(64) not null,
	FieldId				varchar(254) not null,
	FieldDesc			varchar(254),
	FieldOrder			integer default 0,
	primary key (IndexId, FieldId)
);

create table asysAggrFieldMap (
	IndexId				varchar(64) not null,
	FieldId				varchar(254) not null,
	CompIndexId			varchar(64) not null,
	SrcFieldId			varchar(254),
	primary key (IndexId, FieldId, CompIndexId)
);

-- db (database gateway): element classes, their statements, attributes and functions
create table asysDbEClass (
	AdapterId			varchar(64) not null,
	EClassId			varchar(64) not null,
	StatementId			integer default 0,
	ContentType			integer default 0,
	ContentParms		varchar(1024),
	SClassStatement		text,
	UserSClass			varchar(64),
	AdminSClass			varchar(64),
	primary key (AdapterId, EClassId)
);

create table asysDbEClassStatement (
	AdapterId			varchar(64) not null,
	EClassId			varchar(64) not null,
	StatementId			integer not null,
	Statement			text,
	primary key (AdapterId, EClassId, StatementId)
);

create table asysDbEClassAttr (
	AdapterId			varchar(64) not null,
	EClassId			varchar(64) not null,
	AttrName			varchar(64) not null,
	AttrValue			varchar(1024),
	primary key (AdapterId, EClassId, AttrName)
);

create table asysDbFunction (
	AdapterId			varchar(64) not null,
	EClassId			varchar(64) not null,
	FuncName			varchar(64) not null,
	Statement			text,
	InstAuthRequired	varchar(16),
	EClassAuthRequired	varchar(16),
	primary key (AdapterId, EClassId, FuncName)
);

create table asysDbFunctionParm (
	AdapterId			varchar(64) not null,
	EClassId			varchar(64) not null,
	FuncName			varchar(64) not null,
	Parm				varchar(64) not null,
	Descr				varchar(254),
	MaxLength			integer default 0,
	Type				integer default 0,
	primary key (AdapterId, EClassId, FuncName, Parm)
);

-- db: search indexes over statements
create table asysDbIndex (
	IndexId				varchar(64) not null primary key,
	DefEClass			varchar(64),
	Status				integer default 0
);

create table asysDbIndexFields (
	IndexId				varchar(64) not null,
	FieldId				varchar(254) not null,
	FieldDesc			varchar(254),
	FieldOrder			integer default 0,
	FieldSize			integer default 0,
	FieldType			varchar(16),
	FieldMask			varchar(254),
	SearchValidationModule	varchar(254),
	primary key (IndexId, FieldId)
);

create table asysDbSearchStatements (
	IndexId				varchar(64) not null,
	StatementId			integer not null,
	Statement			text,
	EClass				varchar(64),
	Type				integer default 0,
	primary key (IndexId, StatementId)
);

create table asysDbSearchOuts (
	IndexId				varchar(64) not null,
	StatementId			integer not null,
	OutField			varchar(254) not null,
	OutOrder			integer default 0,
	IsKey				integer default 0,
	IsSClass			integer default 0,
	primary key (IndexId, StatementId, OutField)
);

-- only ever cleared with its index (defsSearch.deleteIndex); its other columns are not read
create table asysDbSearchIns (
	IndexId				varchar(64) not null
);

-- notify: definitions
create table asysNotify (
	NotifyId			varchar(64) not null primary key,
	Descr				varchar(254),
	Component			varchar(254),
	Subject				varchar(1024),
	Body				text,
	AdminSClass			varchar(64),
	RepeatCount			integer default 0,
	RepeatInterval		integer default 0,
	HistoryFlg			integer default 0,
	ErrorFlg			integer default 0
);

create table asysNotifyTo (
	NotifyId			varchar(64) not null,
	Destination			varchar(254) not null,
	DestinationType		varchar(16) not null,
	primary key (NotifyId, Destination, DestinationType)
);

create table asysChannel (
	ChannelId			varchar(64) not null primary key,
	Descr				varchar(254),
	ImplClass			varchar(254),
	IdAttr				varchar(64),
	AdminSClass			varchar(64)
);

create table asysChannelAttr (
	ChannelId			varchar(64) not null,
	AttrName			varchar(64) not null,
	AttrValue			varchar(1024),
	primary key (ChannelId, AttrName)
);

create table asysChannelOut (
	NotifyId			varchar(64) not null,
	ChannelId			varchar(64) not null,
	primary key (NotifyId, ChannelId)
);

-- notify: messages (CheckHint in seconds since 1970)
create table asysNotifyPending (
	MsgId				varchar(64) not null primary key,
	NotifyId			varchar(64),
	Recipients			text,
	Subject				varchar(1024),
	Body				text,
	Attach				text,
	FirstTried			timestamp,
	LastTried			timestamp,
	ChannelsOk			varchar(1024),
	CheckHint			integer default 0,
	Status				integer default 0
);

create table asysNotifyHistory (
	MsgId				varchar(64) not null primary key,
	NotifyId			varchar(64),
	Recipients			text,
	Subject				varchar(1024),
	Body				text,
	FirstSent			timestamp,
	LastSent			timestamp
);

create table asysNotifyRepeat (
	MsgId				varchar(64) not null primary key,
	NotifyId			varchar(64),
	Recipients			text,
	Subject				varchar(1024),
	Body				text,
	Attach				text,
	SendCount			integer default 0,
	LastSent			timestamp,
	CheckHint			integer default 0
);
