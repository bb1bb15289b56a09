-- PROCESS agent (com.melrelix.agents.process.asysAgentProcess) on PostgreSQL: the process database
-- engine XPROC_MAIN of the DATA agent (com.melrelix.agents.data.process.procMain), its tables, and
-- the rows the agent needs to start. Loaded after 10-data.sql and 20-native.sql.
-- Start-up: the agent's COMM address matches the asysServer row SERVER1 (10-data.sql), so its
-- processor index is PROCESS_SERVER1 (a native user index on XVARM_MAIN, table PROCESS_SERVER1)
-- with the revision table PROCESS_SERVER1_REVS and the alias table PROCESS_SERVER1_ALIAS.
-- Inserts in the code give values in column order, so the column orders below are the code's.

-- the process database engine in the DATA agent
insert into asysEngineClass values
  ('PROCESS', 'Process database engine', 'com.melrelix.agents.data.process.procMain', '', 'ADMIN');
insert into asysEngine values
  ('XPROC_MAIN', 'Process database', 'PROCESS', 'SERVER1', 'ADMIN');
insert into asysEngineAttr values
  ('XPROC_MAIN', 'DBPOOL', 'asys'),
  ('XPROC_MAIN', 'INDEXID', 'PROCESS_SERVER1');
insert into asysEngineAuth values ('XVARMDB', 'XPROC_MAIN', 1);

-- processor classes: ProcType 1 process, 2 staff resource, 3 invoke, 4 sub-process
create table asysProcessClass (
  ProcClassId   varchar(32)  not null primary key,
  Descr         varchar(255) not null default '',
  ProcType      integer      not null default 1,
  RuntimeModule varchar(255) not null default '',
  AdminModule   varchar(255) not null default '',
  OperModule    varchar(255) not null default '',
  AdminSClass   varchar(64)  not null default ''
);

insert into asysProcessClass values
  ('PROCESS', 'Workflow process', 1, 'com.melrelix.agents.process.process.prod.prodMain', '', '', 'ADMIN'),
  ('SEQUENCE', 'Sequence model', 1, 'com.melrelix.agents.process.process.seq.seqMain', '', '', 'ADMIN'),
  ('USERGROUP', 'Users and groups', 2, 'com.melrelix.agents.process.staffres.userGroup', '', '', 'ADMIN'),
  ('JAVACLASS', 'Java class', 3, 'com.melrelix.agents.process.invoke.javaClass', '', '', 'ADMIN'),
  ('JAVASCRIPT', 'JavaScript', 3, 'com.melrelix.agents.process.invoke.javaScript', '', '', 'ADMIN'),
  ('ANCHOR', 'Anchor', 3, 'com.melrelix.agents.process.invoke.anchor', '', '', 'ADMIN'),
  ('SUBPROCESS', 'Internal sub-process', 4, 'com.melrelix.agents.process.subproc.internal', '', '', 'ADMIN');

-- remote agents (invoke containers) and the server they run on
create table asysProcessRemote (
  ServerId      varchar(64)  not null,
  RemoteAgent   varchar(64)  not null primary key,
  Descr         varchar(255) not null default '',
  AgentType     integer      not null default 0,
  AdminSClass   varchar(64)  not null default ''
);

-- field types of the processor index and the instance indexes
insert into asysFieldType (FieldTypeId, Descr, SqlType, EntryLength, CanSearch, AdminSClass) values
  ('XPROC_ID', 'Process identifier', 1, 32, 1, 'ADMIN'),
  ('XPROC_DESCR', 'Process description', 1, 64, 1, 'ADMIN'),
  ('XPROC_STATE', 'Process state', 2, 0, 1, 'ADMIN'),
  ('XPROC_TIME', 'Process time', 4, 0, 1, 'ADMIN');

-- the processor index PROCESS_SERVER1 (Id, Descr, ProcClass, State, UserSClass, AdminSClass)
insert into asysIndexes values
  ('PROCESS_SERVER1', 'Processors of SERVER1', 'XVARM_MAIN', 'ADMIN', 'ADMIN');
insert into asysOpenIndex (IndexId, UserTable, HasElements, HasDuplicates, IndexType, ElementType, Status) values
  ('PROCESS_SERVER1', 'PROCESS_SERVER1', 1, 0, 0, 1, 1);
insert into asysOpenIndexFields values
  ('PROCESS_SERVER1', 'Id', 'Identifier', 'XPROC_ID', 'ADMIN', 1),
  ('PROCESS_SERVER1', 'Descr', 'Description', 'XPROC_DESCR', 'ADMIN', 2),
  ('PROCESS_SERVER1', 'ProcClass', 'Processor class', 'XPROC_ID', 'ADMIN', 3),
  ('PROCESS_SERVER1', 'State', 'State', 'XPROC_STATE', 'ADMIN', 4),
  ('PROCESS_SERVER1', 'UserSClass', 'User security class', 'XPROC_ID', 'ADMIN', 5),
  ('PROCESS_SERVER1', 'AdminSClass', 'Admin security class', 'XPROC_ID', 'ADMIN', 6);
create table PROCESS_SERVER1 (
  ElementId     char(16)     not null,
  Id            varchar(32),
  Descr         varchar(64),
  ProcClass     varchar(32),
  State         integer,
  UserSClass    varchar(32),
  AdminSClass   varchar(32),
  constraint PK_PROCESS_SERVER1 primary key (ElementId)
);

-- committed revisions of each process and their instance tables
create table PROCESS_SERVER1_REVS (
  ProcId        varchar(32)  not null,
  Revision      varchar(16)  not null,
  InstTable     varchar(64)  not null default '',
  ActTable      varchar(64)  not null default '',
  HistTable     varchar(64)  not null default '',
  ExptTable     varchar(64)  not null default '',
  Status        integer      not null default 0,
  primary key (ProcId, Revision)
);

-- user aliases
create table PROCESS_SERVER1_ALIAS (
  UserId        varchar(64)  not null,
  Alias         varchar(64)  not null,
  Created       timestamp,
  Expiration    integer      not null default 0,
  Purpose       integer      not null default 0,
  primary key (UserId, Alias)
);

-- element classes of the definitions (content) and of the process instances (folders)
insert into asysEClass values
  ('PROCDEF', 'Process definitions', 0, 0, 0, 'ADMIN', 'ADMIN'),
  ('INVOKEDPROG', 'Invoked program definitions', 0, 0, 0, 'ADMIN', 'ADMIN'),
  ('STAFFDEF', 'Staff resource definitions', 0, 0, 0, 'ADMIN', 'ADMIN'),
  ('FOLDER', 'Process instances', 1, 0, 0, 'ADMIN', 'ADMIN');

-- definitions are kept under version control
insert into asysEClassAttribute values
  ('PROCDEF', 'AllowVersions', 'true'),
  ('INVOKEDPROG', 'AllowVersions', 'true'),
  ('STAFFDEF', 'AllowVersions', 'true');

-- the security class of the definition elements, and NONE, the class of what has none
insert into asysSecureClass values
  ('SUPER', 'Process definitions', 3, 'ADMIN'),
  ('NONE', 'No security', 4, 'ADMIN');

-- the user the PROCESS agent works as in the native engine (its requests carry an internal
-- authorization code, no password), in the administrators' group
insert into asysUser values ('XPROC', 'PROCESS agent', 0, current_timestamp, 'ADMIN');
insert into asysRoleMember values ('SUPER', 'XPROC', 1);
