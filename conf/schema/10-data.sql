-- DATA agent: farm configuration, users, groups, security classes and profiles (PostgreSQL).
-- Loaded by .ci/setup-data.sh into database asys before 20-native.sql, 30-engines.sql, 40-process.sql.
-- The readers use "select *" with column names, and inserts give values in column order, so the
-- column names and their order below are the ones the code uses. Text columns read with trim()
-- are NOT NULL DEFAULT ''. Where the code inserts fewer values than a table has columns, the
-- trailing columns take their defaults.
-- The pool connects with CONNECTIONPROPERTIES escapeSyntaxCallMode=callIfNoReturn, so that
-- "{call sp_...}" without a result runs the procedures below with CALL.

-- Farm: servers, engines, auth managers, post procs and their classes -------------------------

create table asysServer (
  ServerId      varchar(64)  not null primary key,
  Descr         varchar(255) not null default '',
  Address       varchar(255) not null default '',
  Port          integer      not null default 0,
  AdminSClass   varchar(64)  not null default ''
);

create table asysEngineClass (
  EngineClassId varchar(64)  not null primary key,
  Descr         varchar(255) not null default '',
  RuntimeModule varchar(255) not null default '',
  AdminModule   varchar(255) not null default '',
  AdminSClass   varchar(64)  not null default ''
);

create table asysEngineClassAttr (
  EngineClassId varchar(64)  not null,
  AttrName      varchar(64)  not null,
  AttrValue     varchar(1024),
  primary key (EngineClassId, AttrName)
);

create table asysEngine (
  EngineId      varchar(64)  not null primary key,
  Descr         varchar(255) not null default '',
  EngineClassId varchar(64)  not null default '',
  ServerId      varchar(64)  not null default '',
  AdminSClass   varchar(64)  not null default ''
);

create table asysEngineAttr (
  EngineId      varchar(64)  not null,
  AttrName      varchar(64)  not null,
  AttrValue     varchar(1024),
  primary key (EngineId, AttrName)
);

create table asysAuthMngrClass (
  AuthMngrClassId varchar(64)  not null primary key,
  Descr           varchar(255) not null default '',
  RuntimeModule   varchar(255) not null default '',
  AdminModule     varchar(255) not null default '',
  AdminSClass     varchar(64)  not null default ''
);

create table asysAuthMngrClassAttr (
  AuthMngrClassId varchar(64)  not null,
  AttrName        varchar(64)  not null,
  AttrValue       varchar(1024),
  primary key (AuthMngrClassId, AttrName)
);

create table asysAuthMngr (
  AuthMngrId      varchar(64)  not null primary key,
  Descr           varchar(255) not null default '',
  AuthMngrClassId varchar(64)  not null default '',
  ServerId        varchar(64)  not null default '',
  AdminSClass     varchar(64)  not null default ''
);

create table asysAuthMngrAttr (
  AuthMngrId    varchar(64)  not null,
  AttrName      varchar(64)  not null,
  AttrValue     varchar(1024),
  primary key (AuthMngrId, AttrName)
);

-- the engines an auth manager serves, in AuthOrder
create table asysEngineAuth (
  AuthMngrId    varchar(64)  not null,
  EngineId      varchar(64)  not null,
  AuthOrder     integer      not null default 1,
  primary key (AuthMngrId, EngineId)
);

create table asysPostProcClass (
  PostProcClassId varchar(64)  not null primary key,
  Descr           varchar(255) not null default '',
  RuntimeModule   varchar(255) not null default '',
  AdminModule     varchar(255) not null default '',
  AdminSClass     varchar(64)  not null default ''
);

create table asysPostProcClassAttr (
  PostProcClassId varchar(64)  not null,
  AttrName        varchar(64)  not null,
  AttrValue       varchar(1024),
  primary key (PostProcClassId, AttrName)
);

create table asysPostProc (
  PostProcId      varchar(64)  not null primary key,
  Descr           varchar(255) not null default '',
  PostProcClassId varchar(64)  not null default '',
  ServerId        varchar(64)  not null default '',
  AdminSClass     varchar(64)  not null default ''
);

create table asysPostProcAttr (
  PostProcId    varchar(64)  not null,
  AttrName      varchar(64)  not null,
  AttrValue     varchar(1024),
  primary key (PostProcId, AttrName)
);

create table asysEnginePostProc (
  PostProcId    varchar(64)  not null,
  EngineId      varchar(64)  not null,
  primary key (PostProcId, EngineId)
);

-- Domains and machines -------------------------------------------------------------------------

create table asysDomain (
  DomainId      varchar(64)  not null primary key,
  Descr         varchar(255) not null default '',
  AdminSClass   varchar(64)  not null default ''
);

create table asysDomainMachine (
  DomainId      varchar(64)  not null,
  MachineSpec   varchar(255) not null,
  MachineType   integer      not null default 0,
  primary key (DomainId, MachineSpec, MachineType)
);

create table asysInterDomain (
  SrcDomainId     varchar(64) not null,
  DstDomainId     varchar(64) not null,
  AccessOrder     integer     not null default 0,
  PrimaryProtocol integer     not null default 0,
  BackupProtocol  integer     not null default 0,
  primary key (SrcDomainId, DstDomainId)
);

-- Users, groups (roles) and their attributes ---------------------------------------------------

create table asysUser (
  UserId        varchar(64)  not null primary key,
  Descr         varchar(255) not null default '',
  Priority      integer      not null default 0,
  PwLastChange  timestamp,
  AdminSClass   varchar(64)  not null default ''
);

create table asysUserAttr (
  UserId        varchar(64)  not null,
  AttrName      varchar(64)  not null,
  AttrValue     varchar(1024),
  primary key (UserId, AttrName)
);

create table asysUserPw (
  UserId        varchar(64)  not null primary key,
  EncryptPasswd varchar(512) not null default ''
);

create table asysRole (
  RoleId        varchar(64)  not null primary key,
  Descr         varchar(255) not null default '',
  AdminSClass   varchar(64)  not null default ''
);

-- MemberType 1 a user, 2 a group
create table asysRoleMember (
  RoleId        varchar(64)  not null,
  MemberId      varchar(64)  not null,
  MemberType    integer      not null default 1,
  primary key (RoleId, MemberId, MemberType)
);

-- user / group attribute tables: column types, table definitions and their columns
create table asysAttrFieldType (
  ColType       varchar(64)  not null primary key,
  Descr         varchar(255) not null default '',
  SqlType       integer      not null default 1,
  EntryLength   integer      not null default 0,
  AdminSClass   varchar(64)  not null default ''
);

create table asysAttrDefs (
  InstName      varchar(64)  not null primary key,
  Type          integer      not null default 0,
  Status        integer      not null default 0,
  Descr         varchar(255) not null default '',
  EngineId      varchar(64)  not null default '',
  UserSClass    varchar(64)  not null default '',
  AdminSClass   varchar(64)  not null default ''
);

create table asysAttrDefFields (
  InstName      varchar(64)  not null,
  ColName       varchar(64)  not null,
  Descr         varchar(255) not null default '',
  ColType       varchar(64)  not null default '',
  ColOrder      integer      not null default 0,
  UserSClass    varchar(64)  not null default '',
  primary key (InstName, ColName)
);

create table asysAttrDefRecs (
  InstName      varchar(64)  not null,
  ColName       varchar(64)  not null default ''
);

-- Security classes, privileges, profiles -------------------------------------------------------

-- SecureType 1 gross, 2 element, 3 super, 4 public
create table asysSecureClass (
  SecureClassId varchar(64)  not null primary key,
  Descr         varchar(255) not null default '',
  SecureType    integer      not null default 1,
  AdminSClass   varchar(64)  not null default ''
);

create table asysSecureAccess (
  SecureClassId varchar(64)  not null,
  RoleId        varchar(64)  not null,
  Priviledge    varchar(64)  not null,
  primary key (SecureClassId, RoleId, Priviledge)
);

create table asysSecureClassExt (
  AuthMngrId    varchar(64)  not null,
  SecureClassId varchar(64)  not null,
  Descr         varchar(255) not null default '',
  SecureType    integer      not null default 1,
  AdminSClass   varchar(64)  not null default '',
  primary key (AuthMngrId, SecureClassId)
);

create table asysSecureAccessExt (
  AuthMngrId    varchar(64)  not null,
  SecureClassId varchar(64)  not null,
  RoleId        varchar(64)  not null,
  Priviledge    varchar(64)  not null,
  primary key (AuthMngrId, SecureClassId, RoleId, Priviledge)
);

create table asysProfile (
  ProfileId     varchar(64)  not null primary key,
  Descr         varchar(255) not null default '',
  Priority      integer      not null default 0,
  PswdPolicy    integer      not null default 0,
  FollowRoles   integer      not null default 0,
  Attrs         varchar(2048) not null default '',
  AdminSClass   varchar(64)  not null default ''
);

create table asysProfileMember (
  ProfileId     varchar(64)  not null,
  UserId        varchar(64)  not null,
  primary key (ProfileId, UserId)
);

create table asysProfileRole (
  ProfileId     varchar(64)  not null,
  RoleId        varchar(64)  not null,
  primary key (ProfileId, RoleId)
);

-- Procedures the user administration calls ----------------------------------------------------

create procedure sp_asysAdminAddUser(p_userid varchar, p_descr varchar, p_pri integer,
    p_pwlastchange timestamp, p_sclass varchar, p_pwuserid varchar, p_encpw varchar)
language sql as $$
  insert into asysUser values (p_userid, p_descr, p_pri, p_pwlastchange, p_sclass);
  insert into asysUserPw values (p_pwuserid, p_encpw);
$$;

create procedure sp_asysAdminUpdUser(p_userid varchar, p_descr varchar, p_pri integer,
    p_pwlastchange timestamp, p_sclass varchar, p_pwuserid varchar, p_encpw varchar)
language sql as $$
  update asysUser set Descr = p_descr, Priority = p_pri, PwLastChange = p_pwlastchange,
    AdminSClass = p_sclass where UserId = p_userid;
  delete from asysUserPw where UserId = p_pwuserid;
  insert into asysUserPw values (p_pwuserid, p_encpw);
$$;

create procedure sp_asysAdminUpdUserPw(p_userid varchar, p_pwlastchange timestamp,
    p_pwuserid varchar, p_encpw varchar)
language sql as $$
  update asysUser set PwLastChange = p_pwlastchange where UserId = p_userid;
  delete from asysUserPw where UserId = p_pwuserid;
  insert into asysUserPw values (p_pwuserid, p_encpw);
$$;

-- p_encuserid: the id the password row is kept under ('' = the user id)
create procedure sp_asysAdminDelUser(p_userid varchar, p_membertype integer, p_encuserid varchar)
language sql as $$
  delete from asysRoleMember where MemberId = p_userid and MemberType = p_membertype;
  delete from asysProfileMember where UserId = p_userid;
  delete from asysUserAttr where UserId = p_userid;
  delete from asysUserPw where UserId = p_userid
    or (p_encuserid <> '' and UserId = p_encuserid);
  delete from asysUser where UserId = p_userid;
$$;

create procedure sp_asysAdminDelGroup(p_groupid varchar, p_membertype integer)
language sql as $$
  delete from asysRoleMember where RoleId = p_groupid;
  delete from asysRoleMember where MemberId = p_groupid and MemberType = p_membertype;
  delete from asysProfileRole where RoleId = p_groupid;
  delete from asysSecureAccess where RoleId = p_groupid;
  delete from asysRole where RoleId = p_groupid;
$$;

-- First rows -----------------------------------------------------------------------------------

-- this server: Address and Port are matched against the COMM agent's address (conf/conf.xml)
insert into asysServer values ('SERVER1', 'Local server', '127.0.0.1', 2102, 'ADMIN');

insert into asysEngineClass values
  ('NATIVE', 'Native content engine', 'com.melrelix.agents.data.asys.nativeMain', '', 'ADMIN'),
  ('NATIVECONFIG', 'Farm configuration engine', 'com.melrelix.agents.data.asys.nativeMainConfig', '', 'ADMIN');

insert into asysAuthMngrClass values
  ('XVARM', 'Users and groups, passwords in a file', 'com.melrelix.agents.data.asys.nativeAuth', '', 'ADMIN'),
  ('XVARMDB', 'Users and groups, passwords in the database', 'com.melrelix.agents.data.asys.nativeAuthDB', '', 'ADMIN');

insert into asysPostProcClass values
  ('AUDIT', 'Audit records to the audit agent', 'com.melrelix.agents.data.asys.auditPostProc', '', 'ADMIN');

insert into asysEngine values
  ('XVARM_MAIN', 'Native content engine', 'NATIVE', 'SERVER1', 'ADMIN'),
  ('XVARM_CONFIG', 'Farm configuration', 'NATIVECONFIG', 'SERVER1', 'ADMIN');

insert into asysAuthMngr values
  ('XVARMFILE', 'Users with file passwords', 'XVARM', 'SERVER1', 'ADMIN'),
  ('XVARMDB', 'Users with database passwords', 'XVARMDB', 'SERVER1', 'ADMIN');

insert into asysEngineAuth values
  ('XVARMDB', 'XVARM_MAIN', 1),
  ('XVARMDB', 'XVARM_CONFIG', 1);

insert into asysPostProc values
  ('AUDIT', 'Audit post processor', 'AUDIT', 'SERVER1', 'ADMIN');
insert into asysPostProcAttr values ('AUDIT', 'CONFIGFILE', 'conf/audit.xml');
insert into asysEnginePostProc values ('AUDIT', 'XVARM_MAIN');

-- security: ADMIN (super level) guards the definitions, PUBLIC is open to all
insert into asysSecureClass values
  ('ADMIN', 'Administration', 3, 'ADMIN'),
  ('PUBLIC', 'Public', 4, 'ADMIN');

-- the administrator: user ADMIN (password asys) in the SUPER group
insert into asysRole values ('SUPER', 'Administrators', 'ADMIN');
insert into asysUser values ('ADMIN', 'Administrator', 0, current_timestamp, 'ADMIN');
insert into asysUserPw values ('ADMIN', 'DXfVYcMe6mk+B7y3DOc0/O2+D3KbmHKGG9WiIdtaVjg=');
insert into asysRoleMember values ('SUPER', 'ADMIN', 1);
