/*
 * Defines numeric command codes and string keys as public static final constants, with no methods
 * and no instance state, so the class acts as a shared table of values. Codes are grouped by name
 * prefix, such as CONTROL_, DATA_, NATIVE_, PROCESS_, STRUCDB_, NOTIFY_, AGGR_, EXT_, SCHED_ and
 * PLAINSQL_. Within a group, most values are built by adding to the constant above or to a group
 * base, so one literal fixes a whole run. Several groups mark their bounds with START and END (or
 * STOP) constants, and the next group often begins at the previous END, so the blocks sit back to
 * back. Every value is a compile-time constant, so it can serve as a switch case label.
 */
package com.melrelix.base;

/**
 * Every member is a constant initialized from literals or from other constants, so javac copies
 * the values into each class that reads them. After renumbering anything here, recompile those
 * classes as well, or they keep the old numbers. No constructor is declared, so Java supplies a
 * public no-argument one, but an instance would carry no state.
 */
public class asysCmnd {
    /**
     * The CONTROL_ codes form one chain starting at 1, and each adds 1 to the constant above it:
     * CONTROL_GETAGENTS is 2, CONTROL_GETTRACES is 3, and so on. Inserting a line in the middle of
     * the chain renumbers every code after it, so add new codes at the end of a chain or give them
     * their own base.
     */
    public static final int CONTROL_PULSE = 1;
    /**
     * Java rejects a static field initializer that names, by simple name, a field declared further
     * down. Each chained constant must therefore stay below the one it adds to, and moving a line
     * above its base is a compile error.
     */
    public static final int CONTROL_GETAGENTS = CONTROL_PULSE + 1;
    public static final int CONTROL_GETTRACES = CONTROL_GETAGENTS + 1;
    public static final int CONTROL_SETTRACEOPTION = CONTROL_GETTRACES + 1;
    public static final int CONTROL_SETTRACEENABLED = CONTROL_SETTRACEOPTION + 1;
    public static final int CONTROL_GETTRACEBUFFER = CONTROL_SETTRACEENABLED + 1;
    public static final int CONTROL_CLEARTRACEBUFFER = CONTROL_GETTRACEBUFFER + 1;
    /**
     * CONTROL_GETTEXTFILE works out to 1 plus 7 steps, that is 8. Counting single steps from
     * CONTROL_PULSE gives any value in this run up to CONTROL_DISCONNECT.
     */
    public static final int CONTROL_GETTEXTFILE = CONTROL_CLEARTRACEBUFFER + 1;
    public static final int CONTROL_GETSERVERS = CONTROL_GETTEXTFILE + 1;
    public static final int CONTROL_GETACTIVITY = CONTROL_GETSERVERS + 1;
    public static final int CONTROL_SETDEDICATEDCONNECT = CONTROL_GETACTIVITY + 1;
    public static final int CONTROL_CHANGEPSWD = CONTROL_SETDEDICATEDCONNECT + 1;
    public static final int CONTROL_GETTRANSCOUNT = CONTROL_CHANGEPSWD + 1;
    public static final int CONTROL_STOPALL = CONTROL_GETTRANSCOUNT + 1;
    /**
     * CONTROL_AGENTSTATUS is 15, and the agent-related codes that follow run to
     * CONTROL_GETAGENTPULSE at 19.
     */
    public static final int CONTROL_AGENTSTATUS = CONTROL_STOPALL + 1;
    public static final int CONTROL_GETSCHEDCMDS = CONTROL_AGENTSTATUS + 1;
    public static final int CONTROL_GETAGENTHEALTH = CONTROL_GETSCHEDCMDS + 1;
    public static final int CONTROL_AGENTGETSERVERS = CONTROL_GETAGENTHEALTH + 1;
    public static final int CONTROL_GETAGENTPULSE = CONTROL_AGENTGETSERVERS + 1;
    public static final int CONTROL_GETLICENSES = CONTROL_GETAGENTPULSE + 1;
    public static final int CONTROL_GETLICENSESTATUS = CONTROL_GETLICENSES + 1;
    /**
     * CONTROL_UPLOADFILE is 22 and CONTROL_RESTART is 23, followed by the three external-password
     * codes at 24, 25 and 26.
     */
    public static final int CONTROL_UPLOADFILE = CONTROL_GETLICENSESTATUS + 1;
    public static final int CONTROL_RESTART = CONTROL_UPLOADFILE + 1;
    public static final int CONTROL_GETEXTPSWDS = CONTROL_RESTART + 1;
    public static final int CONTROL_ADDEXTPSWD = CONTROL_GETEXTPSWDS + 1;
    public static final int CONTROL_DELEXTPSWD = CONTROL_ADDEXTPSWD + 1;
    /**
     * CONTROL_DISCONNECT is 27, the last value in this run that is reached by single steps from
     * CONTROL_PULSE.
     */
    public static final int CONTROL_DISCONNECT = CONTROL_DELEXTPSWD + 1;
    /**
     * Adds 2 rather than 1, so CONTROL_CONNECT is 29 and the value 28 is skipped at this point.
     */
    public static final int CONTROL_CONNECT = CONTROL_DISCONNECT + 2;
    /**
     * Counts back from CONTROL_CONNECT: 29 minus 1 gives 28, the value the previous line skipped.
     * Because this code depends on CONTROL_CONNECT, changing the step on that line moves it too.
     */
    public static final int CONTROL_RESTARTASYNC = CONTROL_CONNECT - 1;
    /**
     * 28 plus 1 gives 29, the same value as CONTROL_CONNECT. In one switch the compiler rejects
     * the second of the two as a duplicate case label, and an == test on the number cannot tell
     * them apart.
     */
    public static final int CONTROL_GETVERSION = CONTROL_RESTARTASYNC + 1;
    /**
     * CONTROL_GETPSWDS is 30, the highest CONTROL_ value.
     */
    public static final int CONTROL_GETPSWDS = CONTROL_GETVERSION + 1;

    /**
     * The DATA_ file codes start at 101 and step by one to DATA_CONTROLFILE at 117. No constant in
     * this class takes a value from 31 to 100.
     */
    public static final int DATA_GETFILE = 101;
    public static final int DATA_GETFILES = DATA_GETFILE + 1;
    public static final int DATA_PUTFILE = DATA_GETFILES + 1;
    public static final int DATA_PUTFILES = DATA_PUTFILE + 1;
    public static final int DATA_DELETEFILE = DATA_PUTFILES + 1;
    public static final int DATA_DELETEFILES = DATA_DELETEFILE + 1;
    public static final int DATA_MEDIAREADY = DATA_DELETEFILES + 1;
    public static final int DATA_SENDDIRECT = DATA_MEDIAREADY + 1;
    public static final int DATA_PUTFILESDIRECT = DATA_SENDDIRECT + 1;
    public static final int DATA_GETFILEDIRECT = DATA_PUTFILESDIRECT + 1;
    /**
     * DATA_FILEEXIST is 111 and DATA_FILESEXIST, two lines below, is 113. The singular and plural
     * names are separate codes with different values.
     */
    public static final int DATA_FILEEXIST = DATA_GETFILEDIRECT + 1;
    public static final int DATA_GETINVENTORY = DATA_FILEEXIST + 1;
    public static final int DATA_FILESEXIST = DATA_GETINVENTORY + 1;
    public static final int DATA_GETAGENTLIST = DATA_FILESEXIST + 1;
    public static final int DATA_GETAGENTCLOSE = DATA_GETAGENTLIST + 1;
    public static final int DATA_UPDRETENTION = DATA_GETAGENTCLOSE + 1;
    /**
     * DATA_CONTROLFILE reaches 117, which is 101 plus 16 steps, and ends this run. The next DATA_
     * value restarts from the literal 200.
     */
    public static final int DATA_CONTROLFILE = DATA_UPDRETENTION + 1;
    /**
     * A new literal base: DATA_ENGINECMD is 200, and the following five codes run to
     * DATA_GETPOSTPROCS at 205. Because the base is a literal, lengthening the 101 run does not
     * move it, and that run has room up to 199 before it reaches 200.
     */
    public static final int DATA_ENGINECMD = 200;
    public static final int DATA_LISTREAD = DATA_ENGINECMD + 1;
    public static final int DATA_LISTCLOSE = DATA_LISTREAD + 1;
    public static final int DATA_GETENGINES = DATA_LISTCLOSE + 1;
    public static final int DATA_GETAUTHMNGRS = DATA_GETENGINES + 1;
    public static final int DATA_GETPOSTPROCS = DATA_GETAUTHMNGRS + 1;
    /**
     * Another literal base at 210, which leaves 206 to 209 free after DATA_GETPOSTPROCS. This run
     * climbs to DATA_GETINFO at 219.
     */
    public static final int DATA_GETDATAENGINES = 210;
    public static final int DATA_GETINDEXES = DATA_GETDATAENGINES + 1;
    public static final int DATA_GETINDEXFIELDS = DATA_GETINDEXES + 1;
    public static final int DATA_INDEXSEARCH = DATA_GETINDEXFIELDS + 1;
    public static final int DATA_DEFSCHANGED = DATA_INDEXSEARCH + 1;
    public static final int DATA_GETHANDLER = DATA_DEFSCHANGED + 1;
    public static final int DATA_GETMIMETYPE = DATA_GETHANDLER + 1;
    public static final int DATA_GETENGINEATTRNAMES = DATA_GETMIMETYPE + 1;
    public static final int DATA_FARMSYNC = DATA_GETENGINEATTRNAMES + 1;
    /**
     * DATA_GETINFO at 219 has no numeric link to DATA_INFO, which is the literal 1001 further
     * down.
     */
    public static final int DATA_GETINFO = DATA_FARMSYNC + 1;
    /**
     * From here on, the DATA_ element codes use literals that equal the NATIVE_USR_ codes with
     * matching names. For example, 1285 is NATIVE_USR_GETELEMENTPROPS, which is 1280 plus 5. The
     * literals are not tied to those constants, so a change on either side must be copied by hand
     * to keep the values equal.
     */
    public static final int DATA_GETELEMENTPROPS = 1285;
    /**
     * 1282 equals NATIVE_USR_GETELEMENTATTRS. The next two lines step to 1283 and 1284, which
     * match NATIVE_USR_ADDELEMENTATTR and NATIVE_USR_DELELEMENTATTR.
     */
    public static final int DATA_GETELEMENTATTRS = 1282;
    public static final int DATA_ADDELEMENTATTR = DATA_GETELEMENTATTRS + 1;
    public static final int DATA_DELELEMENTATTR = DATA_ADDELEMENTATTR + 1;
    /**
     * 1305 equals NATIVE_USR_GETCONTENT, which is NATIVE_USR_COMPOUNDSTART (1300) plus 5.
     */
    public static final int DATA_GETCONTENT = 1305;
    /**
     * 1280 is the value of NATIVE_USR_ELEMENTSTART and NATIVE_USR_GETECLASSES, and
     * DATA_GETECLASSATTRS then becomes 1281, equal to NATIVE_USR_GETECLASSATTRS. These literals
     * are declared out of numeric order, so sort by value, not by line, when looking for a free
     * number.
     */
    public static final int DATA_GETECLASSES = 1280;
    public static final int DATA_GETECLASSATTRS = DATA_GETECLASSES + 1;
    /**
     * 1323 equals NATIVE_USR_GETELEMENTCONTENTS, the fourth code of the container block that
     * starts at 1320.
     */
    public static final int DATA_GETELEMENTCONTENTS = 1323;
    /**
     * 1320 equals NATIVE_USR_INSERTELEMENT, and DATA_REMOVEELEMENT follows at 1321, equal to
     * NATIVE_USR_REMOVEELEMENT.
     */
    public static final int DATA_INSERTELEMENT = 1320;
    public static final int DATA_REMOVEELEMENT = DATA_INSERTELEMENT + 1;
    /**
     * 1300 equals NATIVE_USR_ADDELEMENT, the first code of the compound block. The 1306 on the
     * next line equals NATIVE_USR_DELELEMENT.
     */
    public static final int DATA_ADDELEMENT = 1300;
    public static final int DATA_DELELEMENT = 1306;
    /**
     * 1001 equals NATIVE_INFO, which is NATIVE_FORWARDAUTH (1000) plus 1.
     */
    public static final int DATA_INFO = 1001;
    /**
     * 1351 equals NATIVE_USR_GETELEMENTCCLASS, which is NATIVE_USR_CCLASSSTART (1350) plus 1. The
     * 1343 below equals NATIVE_USR_GETFIELDLIST, which is NATIVE_USR_INDEXSTART (1340) plus 3.
     */
    public static final int DATA_GETELEMENTCCLASS = 1351;
    public static final int DATA_GETFIELDLIST = 1343;
    /**
     * The administrative DATA_ codes start at the literal 250 and step by one through 17 codes to
     * DATA_ADM_GETECLASSATTRS at 266. Their names echo NATIVE_ADM_ names, but the numbers differ:
     * DATA_ADM_ADDECLASS is 250, while NATIVE_ADM_ADDECLASS is 1101.
     */
    public static final int DATA_ADM_ADDECLASS = 250;
    public static final int DATA_ADM_UPDECLASS = DATA_ADM_ADDECLASS + 1;
    public static final int DATA_ADM_DELECLASS = DATA_ADM_UPDECLASS + 1;
    public static final int DATA_ADM_ADDECLASSATTR = DATA_ADM_DELECLASS + 1;
    public static final int DATA_ADM_DELECLASSATTR = DATA_ADM_ADDECLASSATTR + 1;
    public static final int DATA_ADM_GETECLASSES = DATA_ADM_DELECLASSATTR + 1;
    /**
     * DATA_ADM_ADDOPENINDX is 256. Unlike the element codes above, these DATA_ADM_ values do not
     * equal their NATIVE_ADM_ namesakes, which sit at 1141 and up.
     */
    public static final int DATA_ADM_ADDOPENINDX = DATA_ADM_GETECLASSES + 1;
    public static final int DATA_ADM_UPDOPENINDX = DATA_ADM_ADDOPENINDX + 1;
    public static final int DATA_ADM_DELOPENINDX = DATA_ADM_UPDOPENINDX + 1;
    public static final int DATA_ADM_ENABLEOPENINDX = DATA_ADM_DELOPENINDX + 1;
    public static final int DATA_ADM_ADDINDXFIELD = DATA_ADM_ENABLEOPENINDX + 1;
    public static final int DATA_ADM_UPDINDXFIELD = DATA_ADM_ADDINDXFIELD + 1;
    public static final int DATA_ADM_DELINDXFIELD = DATA_ADM_UPDINDXFIELD + 1;
    public static final int DATA_ADM_REORDERINDXFIELD = DATA_ADM_DELINDXFIELD + 1;
    public static final int DATA_ADM_GETOPENINDXS = DATA_ADM_REORDERINDXFIELD + 1;
    public static final int DATA_ADM_GETINDXFIELDS = DATA_ADM_GETOPENINDXS + 1;
    public static final int DATA_ADM_GETECLASSATTRS = DATA_ADM_GETINDXFIELDS + 1;
    /**
     * The audit codes start at 700 and run to AUDIT_XML_CONFIG at 703.
     */
    public static final int AUDIT_GET = 700;
    public static final int AUDIT_PUT = AUDIT_GET + 1;
    public static final int AUDIT_STOP = AUDIT_PUT + 1;
    public static final int AUDIT_XML_CONFIG = AUDIT_STOP + 1;
    /**
     * The import codes start at 800 and step by one to IMPORT_GET_ERRORS_NEXT at 810, so the 11
     * import codes fill 800 to 810 without a gap.
     */
    public static final int IMPORT_BUNDLE = 800;
    public static final int IMPORT_START = IMPORT_BUNDLE + 1;
    public static final int IMPORT_STOP = IMPORT_START + 1;
    public static final int IMPORT_DELETE_BUNDLES = IMPORT_STOP + 1;
    public static final int IMPORT_REPROCESS_BUNDLES = IMPORT_DELETE_BUNDLES + 1;
    public static final int IMPORT_GET_STATS = IMPORT_REPROCESS_BUNDLES + 1;
    public static final int IMPORT_GET_ERRORS = IMPORT_GET_STATS + 1;
    public static final int IMPORT_DELETE_BATCHES = IMPORT_GET_ERRORS + 1;
    public static final int IMPORT_UNDELETE_BUNDLES = IMPORT_DELETE_BATCHES + 1;
    /**
     * IMPORT_GET_STATS_NEXT (809) and IMPORT_GET_ERRORS_NEXT (810) are separate codes from
     * IMPORT_GET_STATS (805) and IMPORT_GET_ERRORS (806).
     */
    public static final int IMPORT_GET_STATS_NEXT = IMPORT_UNDELETE_BUNDLES + 1;
    public static final int IMPORT_GET_ERRORS_NEXT = IMPORT_GET_STATS_NEXT + 1;
    /**
     * The NATIVE_ codes without a sub-prefix start at 1000 and step by one to
     * NATIVE_IDXBACKUP_STOP at 1008.
     */
    public static final int NATIVE_FORWARDAUTH = 1000;
    public static final int NATIVE_INFO = NATIVE_FORWARDAUTH + 1;
    public static final int NATIVE_GETAUTHCLASSES = NATIVE_INFO + 1;
    public static final int NATIVE_VERIFYUSER = NATIVE_GETAUTHCLASSES + 1;
    public static final int NATIVE_GETAUTHUSERS = NATIVE_VERIFYUSER + 1;
    public static final int NATIVE_GETAUTHGROUPS = NATIVE_GETAUTHUSERS + 1;
    public static final int NATIVE_EMPTYRECYCLEBIN = NATIVE_GETAUTHGROUPS + 1;
    public static final int NATIVE_IDXBACKUP = NATIVE_EMPTYRECYCLEBIN + 1;
    public static final int NATIVE_IDXBACKUP_STOP = NATIVE_IDXBACKUP + 1;
    /**
     * Adds 3 to NATIVE_IDXBACKUP (1007), not to the line above, which gives 1010. The value 1009
     * is left unassigned, and NATIVE_SCHED_DELETE_STOP follows at 1011.
     */
    public static final int NATIVE_SCHED_DELETE = NATIVE_IDXBACKUP + 3;
    public static final int NATIVE_SCHED_DELETE_STOP = NATIVE_SCHED_DELETE + 1;
    /**
     * The NATIVE_ADM_ blocks are laid end to end: this one spans 1100 up to NATIVE_ADM_ECLASSEND
     * at 1120, and the field-type block starts exactly at that END. A block's members must stay
     * below its END, or they take the first value of the next block. Here the last member,
     * NATIVE_ADM_DELECLASSRSTS, is 1109.
     */
    public static final int NATIVE_ADM_ECLASSSTART = 1100;
    /**
     * The value 1120 is this block's END and also the next block's START and first code, so END
     * itself belongs to the following block.
     */
    public static final int NATIVE_ADM_ECLASSEND = NATIVE_ADM_ECLASSSTART + 20;
    /**
     * Aliases the block start, so NATIVE_ADM_GETECLASSES is 1100 and the chain below counts from
     * there.
     */
    public static final int NATIVE_ADM_GETECLASSES = NATIVE_ADM_ECLASSSTART;
    public static final int NATIVE_ADM_ADDECLASS = NATIVE_ADM_GETECLASSES + 1;
    public static final int NATIVE_ADM_DELECLASS = NATIVE_ADM_ADDECLASS + 1;
    public static final int NATIVE_ADM_UPDECLASS = NATIVE_ADM_DELECLASS + 1;
    public static final int NATIVE_ADM_GETECLASSATTRS = NATIVE_ADM_UPDECLASS + 1;
    public static final int NATIVE_ADM_ADDECLASSATTR = NATIVE_ADM_GETECLASSATTRS + 1;
    public static final int NATIVE_ADM_DELECLASSATTR = NATIVE_ADM_ADDECLASSATTR + 1;
    public static final int NATIVE_ADM_GETECLASSRSTS = NATIVE_ADM_DELECLASSATTR + 1;
    public static final int NATIVE_ADM_ADDECLASSRSTS = NATIVE_ADM_GETECLASSRSTS + 1;
    public static final int NATIVE_ADM_DELECLASSRSTS = NATIVE_ADM_ADDECLASSRSTS + 1;
    /**
     * The field-type block reuses NATIVE_ADM_ECLASSEND as its start (1120) and ends 20 later at
     * 1140. Its seven codes occupy 1120 to 1126.
     */
    public static final int NATIVE_ADM_FLDTYPESTART = NATIVE_ADM_ECLASSEND;
    public static final int NATIVE_ADM_FLDTYPEEND = NATIVE_ADM_FLDTYPESTART + 20;
    public static final int NATIVE_ADM_GETFIELDTYPES = NATIVE_ADM_FLDTYPESTART;
    public static final int NATIVE_ADM_ADDFIELDTYPE = NATIVE_ADM_GETFIELDTYPES + 1;
    public static final int NATIVE_ADM_DELFIELDTYPE = NATIVE_ADM_ADDFIELDTYPE + 1;
    public static final int NATIVE_ADM_UPDFIELDTYPE = NATIVE_ADM_DELFIELDTYPE + 1;
    /**
     * NATIVE_ADM_GETEFLDTYPELIST is 1124, and the two list codes after it are 1125 and 1126.
     */
    public static final int NATIVE_ADM_GETEFLDTYPELIST = NATIVE_ADM_UPDFIELDTYPE + 1;
    public static final int NATIVE_ADM_ADDFLDTYPELIST = NATIVE_ADM_GETEFLDTYPELIST + 1;
    public static final int NATIVE_ADM_DELFLDTYPELIST = NATIVE_ADM_ADDFLDTYPELIST + 1;
    /**
     * The open-index block starts at NATIVE_ADM_FLDTYPEEND, which is 1140, and ends at 1160.
     */
    public static final int NATIVE_ADM_OPENINDXSTART = NATIVE_ADM_FLDTYPEEND;
    public static final int NATIVE_ADM_OPENINDXEND = NATIVE_ADM_OPENINDXSTART + 20;
    public static final int NATIVE_ADM_GETOPENINDXS = NATIVE_ADM_OPENINDXSTART;
    public static final int NATIVE_ADM_ADDOPENINDX = NATIVE_ADM_GETOPENINDXS + 1;
    public static final int NATIVE_ADM_UPDOPENINDX = NATIVE_ADM_ADDOPENINDX + 1;
    public static final int NATIVE_ADM_DELOPENINDX = NATIVE_ADM_UPDOPENINDX + 1;
    public static final int NATIVE_ADM_ENABLEOPENINDX = NATIVE_ADM_DELOPENINDX + 1;
    public static final int NATIVE_ADM_OPENINDXEXISTS = NATIVE_ADM_ENABLEOPENINDX + 1;
    /**
     * Jumps by 3 from NATIVE_ADM_OPENINDXEXISTS (1145) to 1148, so 1146 and 1147 stay unassigned.
     * The index-field codes then run from 1148 to 1152.
     */
    public static final int NATIVE_ADM_GETINDXFIELDS = NATIVE_ADM_OPENINDXEXISTS + 3;
    public static final int NATIVE_ADM_ADDINDXFIELD = NATIVE_ADM_GETINDXFIELDS + 1;
    public static final int NATIVE_ADM_UPDINDXFIELD = NATIVE_ADM_ADDINDXFIELD + 1;
    public static final int NATIVE_ADM_DELINDXFIELD = NATIVE_ADM_UPDINDXFIELD + 1;
    public static final int NATIVE_ADM_REORDERINDXFIELD = NATIVE_ADM_DELINDXFIELD + 1;
    /**
     * Counts from NATIVE_ADM_GETINDXFIELDS, not from the line above: 1148 plus 7 gives 1155, which
     * leaves 1153 and 1154 unassigned. Changing the step on NATIVE_ADM_GETINDXFIELDS moves this
     * code as well.
     */
    public static final int NATIVE_ADM_GETINDXLINKS = NATIVE_ADM_GETINDXFIELDS + 7;
    /**
     * The content block starts at NATIVE_ADM_OPENINDXEND, which is 1160, and is twice as wide as
     * its neighbours: END adds 40 and reaches 1200.
     */
    public static final int NATIVE_ADM_CONTENTSTART = NATIVE_ADM_OPENINDXEND;
    public static final int NATIVE_ADM_CONTENTEND = NATIVE_ADM_CONTENTSTART + 40;
    public static final int NATIVE_ADM_GETARCHIVES = NATIVE_ADM_CONTENTSTART;
    public static final int NATIVE_ADM_GETVOLUMEARCHIVES = NATIVE_ADM_GETARCHIVES + 1;
    public static final int NATIVE_ADM_GETFILTERARCHIVES = NATIVE_ADM_GETVOLUMEARCHIVES + 1;
    public static final int NATIVE_ADM_GETSERVERARCHIVES = NATIVE_ADM_GETFILTERARCHIVES + 1;
    public static final int NATIVE_ADM_GETARCHIVERECORD = NATIVE_ADM_GETSERVERARCHIVES + 1;
    public static final int NATIVE_ADM_ADDARCHIVE = NATIVE_ADM_GETARCHIVERECORD + 1;
    public static final int NATIVE_ADM_UPDARCHIVE = NATIVE_ADM_ADDARCHIVE + 1;
    public static final int NATIVE_ADM_DELARCHIVE = NATIVE_ADM_UPDARCHIVE + 1;
    public static final int NATIVE_ADM_GETARCHIVEVOLUMES = NATIVE_ADM_DELARCHIVE + 1;
    public static final int NATIVE_ADM_GETARCHIVEFILTERS = NATIVE_ADM_GETARCHIVEVOLUMES + 1;
    public static final int NATIVE_ADM_ADDARCHIVEVOLUME = NATIVE_ADM_GETARCHIVEFILTERS + 1;
    public static final int NATIVE_ADM_DELARCHIVEVOLUME = NATIVE_ADM_ADDARCHIVEVOLUME + 1;
    public static final int NATIVE_ADM_UPDARCHIVEVOLUME = NATIVE_ADM_DELARCHIVEVOLUME + 1;
    public static final int NATIVE_ADM_ADDARCHIVEFILTER = NATIVE_ADM_UPDARCHIVEVOLUME + 1;
    public static final int NATIVE_ADM_DELARCHIVEFILTER = NATIVE_ADM_ADDARCHIVEFILTER + 1;
    public static final int NATIVE_ADM_GETUNASSIGNEDVOLUMES = NATIVE_ADM_DELARCHIVEFILTER + 1;
    /**
     * The archive, volume, filter and cache codes form one unbroken chain from 1160, so
     * NATIVE_ADM_GETVOLUMES works out to 1176.
     */
    public static final int NATIVE_ADM_GETVOLUMES = NATIVE_ADM_GETUNASSIGNEDVOLUMES + 1;
    public static final int NATIVE_ADM_ADDVOLUME = NATIVE_ADM_GETVOLUMES + 1;
    public static final int NATIVE_ADM_UPDVOLUME = NATIVE_ADM_ADDVOLUME + 1;
    public static final int NATIVE_ADM_DELVOLUME = NATIVE_ADM_UPDVOLUME + 1;
    public static final int NATIVE_ADM_GETFILTERS = NATIVE_ADM_DELVOLUME + 1;
    public static final int NATIVE_ADM_ADDFILTER = NATIVE_ADM_GETFILTERS + 1;
    public static final int NATIVE_ADM_UPDFILTER = NATIVE_ADM_ADDFILTER + 1;
    public static final int NATIVE_ADM_DELFILTER = NATIVE_ADM_UPDFILTER + 1;
    public static final int NATIVE_ADM_GETCACHES = NATIVE_ADM_DELFILTER + 1;
    public static final int NATIVE_ADM_ADDCACHE = NATIVE_ADM_GETCACHES + 1;
    public static final int NATIVE_ADM_UPDCACHE = NATIVE_ADM_ADDCACHE + 1;
    public static final int NATIVE_ADM_DELCACHE = NATIVE_ADM_UPDCACHE + 1;
    /**
     * NATIVE_ADM_GETVOLUMES_CNT is 1188, and NATIVE_ADM_GETARCHIVEVOLUMES_CNT is 1189, the last
     * content code. That leaves 1190 to 1199 free before NATIVE_ADM_CONTENTEND.
     */
    public static final int NATIVE_ADM_GETVOLUMES_CNT = NATIVE_ADM_DELCACHE + 1;
    public static final int NATIVE_ADM_GETARCHIVEVOLUMES_CNT = NATIVE_ADM_GETVOLUMES_CNT + 1;
    /**
     * The engine block starts at NATIVE_ADM_CONTENTEND, which is 1200, ends at 1220, and holds
     * five codes, 1200 to 1204.
     */
    public static final int NATIVE_ADM_ENGINESTART = NATIVE_ADM_CONTENTEND;
    public static final int NATIVE_ADM_ENGINEEND = NATIVE_ADM_ENGINESTART + 20;
    public static final int NATIVE_ADM_GETSERVERS = NATIVE_ADM_ENGINESTART;
    public static final int NATIVE_ADM_ADDSERVER = NATIVE_ADM_GETSERVERS + 1;
    public static final int NATIVE_ADM_UPDSERVER = NATIVE_ADM_ADDSERVER + 1;
    public static final int NATIVE_ADM_DELSERVER = NATIVE_ADM_UPDSERVER + 1;
    public static final int NATIVE_ADM_UPDSERVERADDR = NATIVE_ADM_DELSERVER + 1;
    /**
     * Counts 50 from NATIVE_ADM_ENGINESTART rather than from NATIVE_ADM_ENGINEEND, which gives
     * 1250. The values 1220 to 1249 therefore fall in no named block.
     */
    public static final int NATIVE_ADM_CCLASSSTART = NATIVE_ADM_ENGINESTART + 50;
    /**
     * Its value, 1300, lies above NATIVE_USR_ELEMENTSTART (1280). The codes actually defined in
     * this block stop at NATIVE_ADM_UPDCCRANGE, 1278, so no member here shares a value with an
     * element code.
     */
    public static final int NATIVE_ADM_CCLASSSEND = NATIVE_ADM_CCLASSSTART + 50;
    public static final int NATIVE_ADM_GETCCLASSES = NATIVE_ADM_CCLASSSTART;
    public static final int NATIVE_ADM_ADDCCLASS = NATIVE_ADM_GETCCLASSES + 1;
    public static final int NATIVE_ADM_UPDCCLASS = NATIVE_ADM_ADDCCLASS + 1;
    public static final int NATIVE_ADM_DELCCLASS = NATIVE_ADM_UPDCCLASS + 1;
    public static final int NATIVE_ADM_GETCCLASSSTATES = NATIVE_ADM_DELCCLASS + 1;
    public static final int NATIVE_ADM_ADDCCLASSSTATE = NATIVE_ADM_GETCCLASSSTATES + 1;
    public static final int NATIVE_ADM_DELCCLASSSTATE = NATIVE_ADM_ADDCCLASSSTATE + 1;
    /**
     * A second sub-run inside the content-class block, 20 above its start, so it begins at 1270
     * and its state and range codes run to 1278. The first sub-run ends at 1256, which leaves 1257
     * to 1269 free.
     */
    public static final int NATIVE_ADM_GETCCSTATES = NATIVE_ADM_CCLASSSTART + 20;
    public static final int NATIVE_ADM_ADDCCSTATE = NATIVE_ADM_GETCCSTATES + 1;
    public static final int NATIVE_ADM_UPDCCSTATE = NATIVE_ADM_ADDCCSTATE + 1;
    public static final int NATIVE_ADM_DELCCSTATE = NATIVE_ADM_UPDCCSTATE + 1;
    public static final int NATIVE_ADM_GETCCSTATELOCS = NATIVE_ADM_DELCCSTATE + 1;
    public static final int NATIVE_ADM_ADDCCSTATELOC = NATIVE_ADM_GETCCSTATELOCS + 1;
    public static final int NATIVE_ADM_DELCCSTATELOC = NATIVE_ADM_ADDCCSTATELOC + 1;
    /**
     * NATIVE_ADM_GETCCRANGE is 1277 and NATIVE_ADM_UPDCCRANGE is 1278.
     */
    public static final int NATIVE_ADM_GETCCRANGE = NATIVE_ADM_DELCCSTATELOC + 1;
    public static final int NATIVE_ADM_UPDCCRANGE = NATIVE_ADM_GETCCRANGE + 1;
    /**
     * The NATIVE_USR_ blocks use a literal base of 1280 and chain END to START up to 1360, where
     * the NATIVE_BATCH_ blocks continue the same chain. Several DATA_ literals above equal codes
     * in these blocks, so renumbering here without updating them breaks that equality.
     */
    public static final int NATIVE_USR_ELEMENTSTART = 1280;
    public static final int NATIVE_USR_ELEMENTEND = NATIVE_USR_ELEMENTSTART + 20;
    public static final int NATIVE_USR_GETECLASSES = NATIVE_USR_ELEMENTSTART;
    public static final int NATIVE_USR_GETECLASSATTRS = NATIVE_USR_GETECLASSES + 1;
    public static final int NATIVE_USR_GETELEMENTATTRS = NATIVE_USR_GETECLASSATTRS + 1;
    public static final int NATIVE_USR_ADDELEMENTATTR = NATIVE_USR_GETELEMENTATTRS + 1;
    public static final int NATIVE_USR_DELELEMENTATTR = NATIVE_USR_ADDELEMENTATTR + 1;
    /**
     * NATIVE_USR_GETELEMENTPROPS is 1285, NATIVE_USR_UPDELEMENTDESCR is 1286, and
     * NATIVE_USR_UPDELEMENTSCLASS is 1287.
     */
    public static final int NATIVE_USR_GETELEMENTPROPS = NATIVE_USR_DELELEMENTATTR + 1;
    public static final int NATIVE_USR_UPDELEMENTDESCR = NATIVE_USR_GETELEMENTPROPS + 1;
    public static final int NATIVE_USR_UPDELEMENTSCLASS = NATIVE_USR_UPDELEMENTDESCR + 1;
    /**
     * Adds 2, so the cross-reference codes start at 1289 and run to 1292, and 1288 is unassigned.
     */
    public static final int NATIVE_USR_GETELEMENTXREFS = NATIVE_USR_UPDELEMENTSCLASS + 2;
    public static final int NATIVE_USR_ADDELEMENTXREF = NATIVE_USR_GETELEMENTXREFS + 1;
    public static final int NATIVE_USR_UPDELEMENTXREF = NATIVE_USR_ADDELEMENTXREF + 1;
    public static final int NATIVE_USR_DELELEMENTXREF = NATIVE_USR_UPDELEMENTXREF + 1;
    /**
     * The compound block spans 1300 to 1320, and its 20 codes fill it completely, from
     * NATIVE_USR_ADDELEMENT at 1300 to NATIVE_USR_COPYDONE at 1319. No free value is left before
     * NATIVE_USR_COMPOUNDEND, so one more compound code would take 1320, the value of
     * NATIVE_USR_INSERTELEMENT.
     */
    public static final int NATIVE_USR_COMPOUNDSTART = NATIVE_USR_ELEMENTEND;
    public static final int NATIVE_USR_COMPOUNDEND = NATIVE_USR_COMPOUNDSTART + 20;
    public static final int NATIVE_USR_ADDELEMENT = NATIVE_USR_COMPOUNDSTART;
    public static final int NATIVE_USR_PUTDONE = NATIVE_USR_ADDELEMENT + 1;
    public static final int NATIVE_USR_PUTSDONE = NATIVE_USR_PUTDONE + 1;
    public static final int NATIVE_USR_GETDONE = NATIVE_USR_PUTSDONE + 1;
    public static final int NATIVE_USR_GETSDONE = NATIVE_USR_GETDONE + 1;
    /**
     * NATIVE_USR_GETCONTENT works out to 1305, the value that DATA_GETCONTENT repeats as a
     * literal.
     */
    public static final int NATIVE_USR_GETCONTENT = NATIVE_USR_GETSDONE + 1;
    public static final int NATIVE_USR_DELELEMENT = NATIVE_USR_GETCONTENT + 1;
    public static final int NATIVE_USR_ADDELEMENTBATCH = NATIVE_USR_DELELEMENT + 1;
    public static final int NATIVE_USR_ADDRECYCLEBIN = NATIVE_USR_ADDELEMENTBATCH + 1;
    public static final int NATIVE_USR_RESTRECYCLEBIN = NATIVE_USR_ADDRECYCLEBIN + 1;
    /**
     * NATIVE_USR_EMPTYELEMENTS is 1310, and the code on the next line is 1311.
     */
    public static final int NATIVE_USR_EMPTYELEMENTS = NATIVE_USR_RESTRECYCLEBIN + 1;
    public static final int NATIVE_USR_EMPTYELEMENTSSHED = NATIVE_USR_EMPTYELEMENTS + 1;
    public static final int NATIVE_USR_REPLACECONTENT = NATIVE_USR_EMPTYELEMENTSSHED + 1;
    public static final int NATIVE_USR_UPDFILESIZE = NATIVE_USR_REPLACECONTENT + 1;
    public static final int NATIVE_USR_DELELEMENTS = NATIVE_USR_UPDFILESIZE + 1;
    public static final int NATIVE_USR_UPDCONTENTRETENTION = NATIVE_USR_DELELEMENTS + 1;
    public static final int NATIVE_USR_GETCONTENTS = NATIVE_USR_UPDCONTENTRETENTION + 1;
    public static final int NATIVE_USR_COPYCONTENT = NATIVE_USR_GETCONTENTS + 1;
    public static final int NATIVE_USR_MIGCONTENT = NATIVE_USR_COPYCONTENT + 1;
    public static final int NATIVE_USR_COPYDONE = NATIVE_USR_MIGCONTENT + 1;
    /**
     * The container block spans 1320 to 1340 and holds six codes, 1320 to 1325.
     */
    public static final int NATIVE_USR_CONTAINERSTART = NATIVE_USR_COMPOUNDEND;
    public static final int NATIVE_USR_CONTAINEREND = NATIVE_USR_CONTAINERSTART + 20;
    public static final int NATIVE_USR_INSERTELEMENT = NATIVE_USR_CONTAINERSTART;
    public static final int NATIVE_USR_REMOVEELEMENT = NATIVE_USR_INSERTELEMENT + 1;
    public static final int NATIVE_USR_REORDERELEMENT = NATIVE_USR_REMOVEELEMENT + 1;
    public static final int NATIVE_USR_GETELEMENTCONTENTS = NATIVE_USR_REORDERELEMENT + 1;
    public static final int NATIVE_USR_UPDDYNAMICCONTENT = NATIVE_USR_GETELEMENTCONTENTS + 1;
    public static final int NATIVE_USR_GETDYNAMICCONTENT = NATIVE_USR_UPDDYNAMICCONTENT + 1;
    /**
     * The index block is 10 wide, 1340 to 1350, with four codes from 1340 to 1343.
     * NATIVE_USR_GETFIELDLIST, at 1343, is the value that DATA_GETFIELDLIST repeats.
     */
    public static final int NATIVE_USR_INDEXSTART = NATIVE_USR_CONTAINEREND;
    public static final int NATIVE_USR_INDEXEND = NATIVE_USR_INDEXSTART + 10;
    public static final int NATIVE_USR_ADDUPDINDEX = NATIVE_USR_INDEXSTART;
    public static final int NATIVE_USR_DELINDEX = NATIVE_USR_ADDUPDINDEX + 1;
    public static final int NATIVE_USR_GETINDEXFIELDS = NATIVE_USR_DELINDEX + 1;
    public static final int NATIVE_USR_GETFIELDLIST = NATIVE_USR_GETINDEXFIELDS + 1;
    /**
     * The content-class block spans 1350 to 1360 and holds five codes, 1350 to 1354.
     * NATIVE_USR_CCLASSEND, at 1360, is where the NATIVE_BATCH_ chain begins.
     */
    public static final int NATIVE_USR_CCLASSSTART = NATIVE_USR_INDEXEND;
    public static final int NATIVE_USR_CCLASSEND = NATIVE_USR_CCLASSSTART + 10;
    public static final int NATIVE_USR_GETCONTENTCLASSES = NATIVE_USR_CCLASSSTART;
    public static final int NATIVE_USR_GETELEMENTCCLASS = NATIVE_USR_GETCONTENTCLASSES + 1;
    public static final int NATIVE_USR_UPDELEMENTCCLASS = NATIVE_USR_GETELEMENTCCLASS + 1;
    public static final int NATIVE_USR_GETELEMENTSBYVOL = NATIVE_USR_UPDELEMENTCCLASS + 1;
    public static final int NATIVE_USR_CREELEMENT = NATIVE_USR_GETELEMENTSBYVOL + 1;
    /**
     * The batch cache block spans 1360 to 1380 and holds four codes, 1360 to 1363.
     */
    public static final int NATIVE_BATCH_BATCHCONTENTSTART = NATIVE_USR_CCLASSEND;
    public static final int NATIVE_BATCH_BATCHCONTENTEND = NATIVE_BATCH_BATCHCONTENTSTART + 20;
    public static final int NATIVE_BATCH_GETCACHEITEMS = NATIVE_BATCH_BATCHCONTENTSTART;
    public static final int NATIVE_BATCH_GETALLCACHES = NATIVE_BATCH_GETCACHEITEMS + 1;
    public static final int NATIVE_BATCH_GETCACHEINFO = NATIVE_BATCH_GETALLCACHES + 1;
    public static final int NATIVE_BATCH_DELCACHEITEMS = NATIVE_BATCH_GETCACHEINFO + 1;
    /**
     * The batch migration block spans 1380 to 1400 and holds twelve codes, from 1380 to
     * NATIVE_BATCH_MIGSTAT at 1391. Its END, 1400, is also the literal NATIVE_CFGADM_INSTSTART, so
     * the two chains meet with no free value between their bounds.
     */
    public static final int NATIVE_BATCH_BATCHMIGRATESTART = NATIVE_BATCH_BATCHCONTENTEND;
    public static final int NATIVE_BATCH_BATCHMIGRATEEND = NATIVE_BATCH_BATCHMIGRATESTART + 20;
    public static final int NATIVE_BATCH_GETBATCHVOLUMES = NATIVE_BATCH_BATCHMIGRATESTART;
    public static final int NATIVE_BATCH_GETCCLASSONGOING = NATIVE_BATCH_GETBATCHVOLUMES + 1;
    public static final int NATIVE_BATCH_GETARCHIVEDETAILS = NATIVE_BATCH_GETCCLASSONGOING + 1;
    public static final int NATIVE_BATCH_GETDOMAINARCHIVES = NATIVE_BATCH_GETARCHIVEDETAILS + 1;
    public static final int NATIVE_BATCH_GETMIGRATIONITEMS = NATIVE_BATCH_GETDOMAINARCHIVES + 1;
    public static final int NATIVE_BATCH_DELMIGRATIONITEMS = NATIVE_BATCH_GETMIGRATIONITEMS + 1;
    public static final int NATIVE_BATCH_UPDCHECKHINT = NATIVE_BATCH_DELMIGRATIONITEMS + 1;
    public static final int NATIVE_BATCH_RESERVEVOLSPACE = NATIVE_BATCH_UPDCHECKHINT + 1;
    public static final int NATIVE_BATCH_UNRESERVEVOLSPACE = NATIVE_BATCH_RESERVEVOLSPACE + 1;
    public static final int NATIVE_BATCH_ADDLOCATIONS = NATIVE_BATCH_UNRESERVEVOLSPACE + 1;
    public static final int NATIVE_BATCH_CHECKDELLASTS = NATIVE_BATCH_ADDLOCATIONS + 1;
    public static final int NATIVE_BATCH_MIGSTAT = NATIVE_BATCH_CHECKDELLASTS + 1;
    /**
     * Jumps 400 past NATIVE_USR_ELEMENTEND (1300) to 1700. That is clear of the NATIVE_CFGADM_
     * codes, which end at 1510, and of the AGGR_ codes at 1600 to 1616. The content, version and
     * ACL blocks chain from here to 1760.
     */
    public static final int NATIVE_USR_CONTENTSTART = NATIVE_USR_ELEMENTEND + 400;
    public static final int NATIVE_USR_CONTENTEND = NATIVE_USR_CONTENTSTART + 20;
    public static final int NATIVE_USR_GETCONTENTKEY = NATIVE_USR_CONTENTSTART;
    public static final int NATIVE_USR_GETCONTENTARCHIVES = NATIVE_USR_GETCONTENTKEY + 1;
    public static final int NATIVE_USR_UPDCONTENTUSERDATA = NATIVE_USR_GETCONTENTARCHIVES + 1;
    public static final int NATIVE_USR_GETCONTENTUSERDATA = NATIVE_USR_UPDCONTENTUSERDATA + 1;
    public static final int NATIVE_USR_UPDELEMENTEXPIRATION = NATIVE_USR_GETCONTENTUSERDATA + 1;
    /**
     * NATIVE_USR_EXECSTORPROC is 1705, and NATIVE_USR_UPDCONTENTFILEKEY, the last content code, is
     * 1706.
     */
    public static final int NATIVE_USR_EXECSTORPROC = NATIVE_USR_UPDELEMENTEXPIRATION + 1;
    public static final int NATIVE_USR_UPDCONTENTFILEKEY = NATIVE_USR_EXECSTORPROC + 1;
    /**
     * The version block spans 1720 to 1740 and holds eight codes, 1720 to 1727.
     */
    public static final int NATIVE_USR_VERSTART = NATIVE_USR_CONTENTEND;
    public static final int NATIVE_USR_VEREND = NATIVE_USR_VERSTART + 20;
    public static final int NATIVE_USR_VERGETTREE = NATIVE_USR_VERSTART;
    public static final int NATIVE_USR_VERADDCONTROL = NATIVE_USR_VERGETTREE + 1;
    public static final int NATIVE_USR_VERCHECKOUT = NATIVE_USR_VERADDCONTROL + 1;
    public static final int NATIVE_USR_VERUNCHECKOUT = NATIVE_USR_VERCHECKOUT + 1;
    public static final int NATIVE_USR_VERCHECKIN = NATIVE_USR_VERUNCHECKOUT + 1;
    public static final int NATIVE_USR_VERGETHISTORY = NATIVE_USR_VERCHECKIN + 1;
    public static final int NATIVE_USR_VERINFO = NATIVE_USR_VERGETHISTORY + 1;
    public static final int NATIVE_USR_VERMAKECURRENT = NATIVE_USR_VERINFO + 1;
    /**
     * The ACL block spans 1740 to 1760 and holds five codes, 1740 to 1744. Its END, 1760, stays
     * below PROCESS_DB_GETMACHINE at 1800.
     */
    public static final int NATIVE_USR_ACLSTART = NATIVE_USR_VEREND;
    public static final int NATIVE_USR_ACLEND = NATIVE_USR_ACLSTART + 20;
    public static final int NATIVE_USR_ACLGETALL = NATIVE_USR_ACLSTART;
    public static final int NATIVE_USR_ACLCHANGEUSER = NATIVE_USR_ACLGETALL + 1;
    public static final int NATIVE_USR_ACLCHANGEGROUP = NATIVE_USR_ACLCHANGEUSER + 1;
    public static final int NATIVE_USR_ACLADDENTRY = NATIVE_USR_ACLCHANGEGROUP + 1;
    public static final int NATIVE_USR_ACLREMENTRY = NATIVE_USR_ACLADDENTRY + 1;
    /**
     * The configuration-admin codes use a literal base of 1400 and three 50-wide blocks chained
     * end to start: 1400 to 1450, 1450 to 1500, and 1500 to 1550.
     */
    public static final int NATIVE_CFGADM_INSTSTART = 1400;
    public static final int NATIVE_CFGADM_INSTEND = NATIVE_CFGADM_INSTSTART + 50;
    public static final int NATIVE_CFGADM_GETENGINES = NATIVE_CFGADM_INSTSTART;
    public static final int NATIVE_CFGADM_ADDENGINE = NATIVE_CFGADM_GETENGINES + 1;
    public static final int NATIVE_CFGADM_UPDENGINE = NATIVE_CFGADM_ADDENGINE + 1;
    public static final int NATIVE_CFGADM_DELENGINE = NATIVE_CFGADM_UPDENGINE + 1;
    public static final int NATIVE_CFGADM_GETENGINEATTRS = NATIVE_CFGADM_DELENGINE + 1;
    public static final int NATIVE_CFGADM_ADDENGINEATTR = NATIVE_CFGADM_GETENGINEATTRS + 1;
    public static final int NATIVE_CFGADM_DELENGINEATTR = NATIVE_CFGADM_ADDENGINEATTR + 1;
    /**
     * Inside the 50-wide block, sub-runs start at fixed offsets of 10 and 20 from
     * NATIVE_CFGADM_INSTSTART, so this one is 1410 and runs to 1418. The engine run above ends at
     * 1406, which leaves 1407 to 1409 free. An offset base does not move when the run above it
     * grows.
     */
    public static final int NATIVE_CFGADM_GETAUTHMNGRS = NATIVE_CFGADM_INSTSTART + 10;
    public static final int NATIVE_CFGADM_ADDAUTHMNGR = NATIVE_CFGADM_GETAUTHMNGRS + 1;
    public static final int NATIVE_CFGADM_UPDAUTHMNGR = NATIVE_CFGADM_ADDAUTHMNGR + 1;
    public static final int NATIVE_CFGADM_DELAUTHMNGR = NATIVE_CFGADM_UPDAUTHMNGR + 1;
    public static final int NATIVE_CFGADM_GETAUTHMNGRATTRS = NATIVE_CFGADM_DELAUTHMNGR + 1;
    public static final int NATIVE_CFGADM_ADDAUTHMNGRATTR = NATIVE_CFGADM_GETAUTHMNGRATTRS + 1;
    public static final int NATIVE_CFGADM_DELAUTHMNGRATTR = NATIVE_CFGADM_ADDAUTHMNGRATTR + 1;
    public static final int NATIVE_CFGADM_ADDAUTHMNGRENG = NATIVE_CFGADM_DELAUTHMNGRATTR + 1;
    public static final int NATIVE_CFGADM_DELAUTHMNGRENG = NATIVE_CFGADM_ADDAUTHMNGRENG + 1;
    /**
     * An offset of 20 gives 1420. The post-processor run ends at NATIVE_CFGADM_DELPOSTPROCENG,
     * 1428, which leaves 1429 to 1449 unused in this block.
     */
    public static final int NATIVE_CFGADM_GETPOSTPROCS = NATIVE_CFGADM_INSTSTART + 20;
    public static final int NATIVE_CFGADM_ADDPOSTPROC = NATIVE_CFGADM_GETPOSTPROCS + 1;
    public static final int NATIVE_CFGADM_UPDPOSTPROC = NATIVE_CFGADM_ADDPOSTPROC + 1;
    public static final int NATIVE_CFGADM_DELPOSTPROC = NATIVE_CFGADM_UPDPOSTPROC + 1;
    public static final int NATIVE_CFGADM_GETPOSTPROCATTRS = NATIVE_CFGADM_DELPOSTPROC + 1;
    public static final int NATIVE_CFGADM_ADDPOSTPROCATTR = NATIVE_CFGADM_GETPOSTPROCATTRS + 1;
    public static final int NATIVE_CFGADM_DELPOSTPROCATTR = NATIVE_CFGADM_ADDPOSTPROCATTR + 1;
    public static final int NATIVE_CFGADM_ADDPOSTPROCENG = NATIVE_CFGADM_DELPOSTPROCATTR + 1;
    public static final int NATIVE_CFGADM_DELPOSTPROCENG = NATIVE_CFGADM_ADDPOSTPROCENG + 1;
    /**
     * The class block spans 1450 to 1500, again with sub-runs at offsets 0, 10 and 20.
     */
    public static final int NATIVE_CFGADM_CLASSSTART = NATIVE_CFGADM_INSTEND;
    public static final int NATIVE_CFGADM_CLASSEND = NATIVE_CFGADM_CLASSSTART + 50;
    public static final int NATIVE_CFGADM_GETENGINECLASS = NATIVE_CFGADM_CLASSSTART;
    public static final int NATIVE_CFGADM_ADDENGINECLASS = NATIVE_CFGADM_GETENGINECLASS + 1;
    public static final int NATIVE_CFGADM_UPDENGINECLASS = NATIVE_CFGADM_ADDENGINECLASS + 1;
    public static final int NATIVE_CFGADM_DELENGINECLASS = NATIVE_CFGADM_UPDENGINECLASS + 1;
    public static final int NATIVE_CFGADM_GETAUTHMNGRCLASS = NATIVE_CFGADM_CLASSSTART + 10;
    public static final int NATIVE_CFGADM_ADDAUTHMNGRCLASS = NATIVE_CFGADM_GETAUTHMNGRCLASS + 1;
    public static final int NATIVE_CFGADM_UPDAUTHMNGRCLASS = NATIVE_CFGADM_ADDAUTHMNGRCLASS + 1;
    public static final int NATIVE_CFGADM_DELAUTHMNGRCLASS = NATIVE_CFGADM_UPDAUTHMNGRCLASS + 1;
    public static final int NATIVE_CFGADM_GETPOSTPROCCLASS = NATIVE_CFGADM_CLASSSTART + 20;
    public static final int NATIVE_CFGADM_ADDPOSTPROCCLASS = NATIVE_CFGADM_GETPOSTPROCCLASS + 1;
    public static final int NATIVE_CFGADM_UPDPOSTPROCCLASS = NATIVE_CFGADM_ADDPOSTPROCCLASS + 1;
    public static final int NATIVE_CFGADM_DELPOSTPROCCLASS = NATIVE_CFGADM_UPDPOSTPROCCLASS + 1;
    /**
     * Continues the offset-20 run, so the three class-attribute codes follow
     * NATIVE_CFGADM_DELPOSTPROCCLASS (1473) as 1474, 1475 and 1476.
     */
    public static final int NATIVE_CFGADM_GETENGINECLASSATTRS = NATIVE_CFGADM_DELPOSTPROCCLASS + 1;
    public static final int NATIVE_CFGADM_GETAUTHMNGRCLASSATTRS = NATIVE_CFGADM_GETENGINECLASSATTRS + 1;
    public static final int NATIVE_CFGADM_GETPOSTPROCCLASSATTRS = NATIVE_CFGADM_GETAUTHMNGRCLASSATTRS + 1;
    /**
     * The domain block spans 1500 to 1550, and its eleven codes run from 1500 to 1510.
     */
    public static final int NATIVE_CFGADM_DOMAINSTART = NATIVE_CFGADM_CLASSEND;
    public static final int NATIVE_CFGADM_DOMAINEND = NATIVE_CFGADM_DOMAINSTART + 50;
    public static final int NATIVE_CFGADM_GETDOMAINS = NATIVE_CFGADM_DOMAINSTART;
    public static final int NATIVE_CFGADM_ADDDOMAIN = NATIVE_CFGADM_GETDOMAINS + 1;
    public static final int NATIVE_CFGADM_UPDDOMAIN = NATIVE_CFGADM_ADDDOMAIN + 1;
    public static final int NATIVE_CFGADM_DELDOMAIN = NATIVE_CFGADM_UPDDOMAIN + 1;
    public static final int NATIVE_CFGADM_GETDOMAINMACHS = NATIVE_CFGADM_DELDOMAIN + 1;
    public static final int NATIVE_CFGADM_ADDDOMAINMACH = NATIVE_CFGADM_GETDOMAINMACHS + 1;
    public static final int NATIVE_CFGADM_DELDOMAINMACH = NATIVE_CFGADM_ADDDOMAINMACH + 1;
    public static final int NATIVE_CFGADM_GETDOMAININTERS = NATIVE_CFGADM_DELDOMAINMACH + 1;
    public static final int NATIVE_CFGADM_ADDDOMAININTER = NATIVE_CFGADM_GETDOMAININTERS + 1;
    public static final int NATIVE_CFGADM_DELDOMAININTER = NATIVE_CFGADM_ADDDOMAININTER + 1;
    public static final int NATIVE_CFGADM_UPDDOMAININTERORDER = NATIVE_CFGADM_DELDOMAININTER + 1;
    /**
     * The process database codes start at the literal 1800 and run in one chain of 35 codes to
     * PROCESS_DB_CHECKINSTTABLES at 1834.
     */
    public static final int PROCESS_DB_GETMACHINE = 1800;
    public static final int PROCESS_DB_GETPROCCLASSES = PROCESS_DB_GETMACHINE + 1;
    public static final int PROCESS_DB_GETPROCS = PROCESS_DB_GETPROCCLASSES + 1;
    public static final int PROCESS_DB_GETUSRPROCCLASSES = PROCESS_DB_GETPROCS + 1;
    public static final int PROCESS_DB_GETUSRPROCS = PROCESS_DB_GETUSRPROCCLASSES + 1;
    public static final int PROCESS_DB_ADDTEMPPROC = PROCESS_DB_GETUSRPROCS + 1;
    public static final int PROCESS_DB_HASPROCAUTH = PROCESS_DB_ADDTEMPPROC + 1;
    public static final int PROCESS_DB_FILTERAUTH = PROCESS_DB_HASPROCAUTH + 1;
    public static final int PROCESS_DB_DELTEMPPROC = PROCESS_DB_FILTERAUTH + 1;
    public static final int PROCESS_DB_UPDPROCREC = PROCESS_DB_DELTEMPPROC + 1;
    public static final int PROCESS_DB_GETREMAGENTS = PROCESS_DB_UPDPROCREC + 1;
    public static final int PROCESS_DB_ADDREMAGENT = PROCESS_DB_GETREMAGENTS + 1;
    public static final int PROCESS_DB_UPDREMAGENT = PROCESS_DB_ADDREMAGENT + 1;
    public static final int PROCESS_DB_DELREMAGENT = PROCESS_DB_UPDREMAGENT + 1;
    /**
     * PROCESS_DB_EXECUTESQL is 1814, PROCESS_DB_EXECUTEMULTISQL is 1815, and
     * PROCESS_DB_EXECUTESELECTSQL is 1816.
     */
    public static final int PROCESS_DB_EXECUTESQL = PROCESS_DB_DELREMAGENT + 1;
    public static final int PROCESS_DB_EXECUTEMULTISQL = PROCESS_DB_EXECUTESQL + 1;
    public static final int PROCESS_DB_EXECUTESELECTSQL = PROCESS_DB_EXECUTEMULTISQL + 1;
    public static final int PROCESS_DB_CREATEINSTTABLES = PROCESS_DB_EXECUTESELECTSQL + 1;
    public static final int PROCESS_DB_GETINSTRECORD = PROCESS_DB_CREATEINSTTABLES + 1;
    public static final int PROCESS_DB_GETINSTREVSTATUS = PROCESS_DB_GETINSTRECORD + 1;
    public static final int PROCESS_DB_UPDINSTRECORD = PROCESS_DB_GETINSTREVSTATUS + 1;
    public static final int PROCESS_DB_GETACTINST = PROCESS_DB_UPDINSTRECORD + 1;
    public static final int PROCESS_DB_GETPROCINST = PROCESS_DB_GETACTINST + 1;
    public static final int PROCESS_DB_GETACTHIST = PROCESS_DB_GETPROCINST + 1;
    public static final int PROCESS_DB_GETACTEXPT = PROCESS_DB_GETACTHIST + 1;
    public static final int PROCESS_DB_HASPROCUSRAUTH = PROCESS_DB_GETACTEXPT + 1;
    public static final int PROCESS_DB_GETREMAGENTDETAILS = PROCESS_DB_HASPROCUSRAUTH + 1;
    public static final int PROCESS_DB_CREATESUBPROCTABLE = PROCESS_DB_GETREMAGENTDETAILS + 1;
    public static final int PROCESS_DB_DELREVISIONRECS = PROCESS_DB_CREATESUBPROCTABLE + 1;
    public static final int PROCESS_DB_GETACTINSTSP = PROCESS_DB_DELREVISIONRECS + 1;
    /**
     * The user-alias codes here, 1830 to 1833, share names with the PROCESS_USR_ alias codes at
     * 2080 to 2083, but the numbers differ.
     */
    public static final int PROCESS_DB_GETUSERALIAS = PROCESS_DB_GETACTINSTSP + 1;
    public static final int PROCESS_DB_GETALIASUSER = PROCESS_DB_GETUSERALIAS + 1;
    public static final int PROCESS_DB_ADDUSERALIAS = PROCESS_DB_GETALIASUSER + 1;
    public static final int PROCESS_DB_REMUSERALIAS = PROCESS_DB_ADDUSERALIAS + 1;
    public static final int PROCESS_DB_CHECKINSTTABLES = PROCESS_DB_REMUSERALIAS + 1;
    /**
     * The process codes start at 2000, and the admin chain runs from 2001 to PROCESS_ADM_GETFILE
     * at 2027.
     */
    public static final int PROCESS_PROCCMD = 2000;
    public static final int PROCESS_ADM_GETPROPS = PROCESS_PROCCMD + 1;
    public static final int PROCESS_ADM_GETPROCCLASSES = PROCESS_ADM_GETPROPS + 1;
    public static final int PROCESS_ADM_GETPROCS = PROCESS_ADM_GETPROCCLASSES + 1;
    public static final int PROCESS_ADM_FORWARDAUTH = PROCESS_ADM_GETPROCS + 1;
    public static final int PROCESS_ADM_GETAUTHCLASSES = PROCESS_ADM_FORWARDAUTH + 1;
    public static final int PROCESS_ADM_ADDPROC = PROCESS_ADM_GETAUTHCLASSES + 1;
    public static final int PROCESS_ADM_DELPROC = PROCESS_ADM_ADDPROC + 1;
    public static final int PROCESS_ADM_GETSTAGINGINFO = PROCESS_ADM_DELPROC + 1;
    public static final int PROCESS_ADM_SAVESTAGING = PROCESS_ADM_GETSTAGINGINFO + 1;
    public static final int PROCESS_ADM_COMMITSTAGING = PROCESS_ADM_SAVESTAGING + 1;
    public static final int PROCESS_ADM_CLEARSTAGING = PROCESS_ADM_COMMITSTAGING + 1;
    public static final int PROCESS_ADM_RESERVESTAGING = PROCESS_ADM_CLEARSTAGING + 1;
    public static final int PROCESS_ADM_RELEASESTAGING = PROCESS_ADM_RESERVESTAGING + 1;
    public static final int PROCESS_ADM_ENABLEPROC = PROCESS_ADM_RELEASESTAGING + 1;
    public static final int PROCESS_ADM_GETHANDLERS = PROCESS_ADM_ENABLEPROC + 1;
    public static final int PROCESS_ADM_GETFIELDTYPES = PROCESS_ADM_GETHANDLERS + 1;
    public static final int PROCESS_ADM_GETSERVERS = PROCESS_ADM_GETFIELDTYPES + 1;
    public static final int PROCESS_ADM_ADDSERVER = PROCESS_ADM_GETSERVERS + 1;
    public static final int PROCESS_ADM_UPDSERVER = PROCESS_ADM_ADDSERVER + 1;
    public static final int PROCESS_ADM_DELSERVER = PROCESS_ADM_UPDSERVER + 1;
    public static final int PROCESS_ADM_GETREMAGENTS = PROCESS_ADM_DELSERVER + 1;
    public static final int PROCESS_ADM_ADDREMAGENT = PROCESS_ADM_GETREMAGENTS + 1;
    public static final int PROCESS_ADM_UPDREMAGENT = PROCESS_ADM_ADDREMAGENT + 1;
    public static final int PROCESS_ADM_DELREMAGENT = PROCESS_ADM_UPDREMAGENT + 1;
    public static final int PROCESS_ADM_GETHANDLERPARMS = PROCESS_ADM_DELREMAGENT + 1;
    public static final int PROCESS_ADM_UPDPROC = PROCESS_ADM_GETHANDLERPARMS + 1;
    public static final int PROCESS_ADM_GETFILE = PROCESS_ADM_UPDPROC + 1;
    /**
     * The user process codes restart at the literal 2050, which leaves 2028 to 2049 free after the
     * admin chain. This run climbs to PROCESS_USR_DELPINSTATTRS at 2071.
     */
    public static final int PROCESS_USR_AUTHORIZEUSER = 2050;
    public static final int PROCESS_USR_GETPROCDEFS = PROCESS_USR_AUTHORIZEUSER + 1;
    public static final int PROCESS_USR_GETUSERROLES = PROCESS_USR_GETPROCDEFS + 1;
    public static final int PROCESS_USR_GETPROCFIELDS = PROCESS_USR_GETUSERROLES + 1;
    public static final int PROCESS_USR_CREATEPROCINST = PROCESS_USR_GETPROCFIELDS + 1;
    public static final int PROCESS_USR_GETWORKLIST = PROCESS_USR_CREATEPROCINST + 1;
    public static final int PROCESS_USR_DELWORKLIST = PROCESS_USR_GETWORKLIST + 1;
    public static final int PROCESS_USR_GETPINSTATTRS = PROCESS_USR_DELWORKLIST + 1;
    public static final int PROCESS_USR_CHECKOUT = PROCESS_USR_GETPINSTATTRS + 1;
    public static final int PROCESS_USR_CHECKIN = PROCESS_USR_CHECKOUT + 1;
    public static final int PROCESS_USR_GETACTINSTATTRS = PROCESS_USR_CHECKIN + 1;
    public static final int PROCESS_USR_SETPINSTATTRS = PROCESS_USR_GETACTINSTATTRS + 1;
    public static final int PROCESS_USR_PROCINSTSUSPEND = PROCESS_USR_SETPINSTATTRS + 1;
    public static final int PROCESS_USR_PROCINSTRESUME = PROCESS_USR_PROCINSTSUSPEND + 1;
    public static final int PROCESS_USR_PROCINSTTERMINATE = PROCESS_USR_PROCINSTRESUME + 1;
    public static final int PROCESS_USR_GETPROCREVTABLES = PROCESS_USR_PROCINSTTERMINATE + 1;
    public static final int PROCESS_USR_GETPINSTSEQAUDIT = PROCESS_USR_GETPROCREVTABLES + 1;
    public static final int PROCESS_USR_GETSETUPINFO = PROCESS_USR_GETPINSTSEQAUDIT + 1;
    public static final int PROCESS_USR_RETIREREV = PROCESS_USR_GETSETUPINFO + 1;
    public static final int PROCESS_USR_UNRETIREREV = PROCESS_USR_RETIREREV + 1;
    public static final int PROCESS_USR_GETPINSTACTAUDIT = PROCESS_USR_UNRETIREREV + 1;
    public static final int PROCESS_USR_DELPINSTATTRS = PROCESS_USR_GETPINSTACTAUDIT + 1;
    /**
     * Counts 30 from PROCESS_USR_AUTHORIZEUSER, which gives 2080 and leaves 2072 to 2079 free. The
     * run continues to PROCESS_USR_GETPROCACTS at 2093. Adding codes to the first run moves
     * nothing here, but a ninth new code there would reach 2080.
     */
    public static final int PROCESS_USR_GETUSERALIAS = PROCESS_USR_AUTHORIZEUSER + 30;
    public static final int PROCESS_USR_GETALIASUSER = PROCESS_USR_GETUSERALIAS + 1;
    public static final int PROCESS_USR_ADDUSERALIAS = PROCESS_USR_GETALIASUSER + 1;
    public static final int PROCESS_USR_REMUSERALIAS = PROCESS_USR_ADDUSERALIAS + 1;
    public static final int PROCESS_USR_SETALIASUSER = PROCESS_USR_REMUSERALIAS + 1;
    public static final int PROCESS_USR_GETALLUSERS = PROCESS_USR_SETALIASUSER + 1;
    public static final int PROCESS_USR_TESTCHECKIN = PROCESS_USR_GETALLUSERS + 1;
    /**
     * PROCESS_USR_SETTEMPPSWD is 2087 and PROCESS_USR_GETREALPSWD is 2088.
     */
    public static final int PROCESS_USR_SETTEMPPSWD = PROCESS_USR_TESTCHECKIN + 1;
    public static final int PROCESS_USR_GETREALPSWD = PROCESS_USR_SETTEMPPSWD + 1;
    public static final int PROCESS_USR_PROCINSTDESTROY = PROCESS_USR_GETREALPSWD + 1;
    public static final int PROCESS_USR_GETPROCFIELDLIST = PROCESS_USR_PROCINSTDESTROY + 1;
    public static final int PROCESS_USR_GETACTIVITYFORM = PROCESS_USR_GETPROCFIELDLIST + 1;
    public static final int PROCESS_USR_GETSTARTFORM = PROCESS_USR_GETACTIVITYFORM + 1;
    public static final int PROCESS_USR_GETPROCACTS = PROCESS_USR_GETSTARTFORM + 1;
    /**
     * The role codes take 2100 to 2106, and 2094 to 2099 lie free after the user run.
     */
    public static final int PROCESS_ADMSR_GETROLES = 2100;
    public static final int PROCESS_ADMSR_ADDROLE = PROCESS_ADMSR_GETROLES + 1;
    public static final int PROCESS_ADMSR_DELTROLE = PROCESS_ADMSR_ADDROLE + 1;
    public static final int PROCESS_ADMSR_UPDROLE = PROCESS_ADMSR_DELTROLE + 1;
    public static final int PROCESS_ADMSR_GETROLEPARTS = PROCESS_ADMSR_UPDROLE + 1;
    public static final int PROCESS_ADMSR_ADDROLEPART = PROCESS_ADMSR_GETROLEPARTS + 1;
    public static final int PROCESS_ADMSR_DELTROLEPART = PROCESS_ADMSR_ADDROLEPART + 1;
    /**
     * The sequence codes take 2120 to 2133, fourteen codes in one chain.
     */
    public static final int PROCESS_ADMSEQ_GETACTS = 2120;
    public static final int PROCESS_ADMSEQ_GETACTOUT = PROCESS_ADMSEQ_GETACTS + 1;
    public static final int PROCESS_ADMSEQ_GETACTPARMMAP = PROCESS_ADMSEQ_GETACTOUT + 1;
    public static final int PROCESS_ADMSEQ_ADDACT = PROCESS_ADMSEQ_GETACTPARMMAP + 1;
    public static final int PROCESS_ADMSEQ_DELACT = PROCESS_ADMSEQ_ADDACT + 1;
    public static final int PROCESS_ADMSEQ_UPDACT = PROCESS_ADMSEQ_DELACT + 1;
    public static final int PROCESS_ADMSEQ_ADDACTOUT = PROCESS_ADMSEQ_UPDACT + 1;
    public static final int PROCESS_ADMSEQ_DELACTOUT = PROCESS_ADMSEQ_ADDACTOUT + 1;
    public static final int PROCESS_ADMSEQ_ADDACTPARMMAP = PROCESS_ADMSEQ_DELACTOUT + 1;
    public static final int PROCESS_ADMSEQ_DELACTPARMMAP = PROCESS_ADMSEQ_ADDACTPARMMAP + 1;
    public static final int PROCESS_ADMSEQ_GETFIELDS = PROCESS_ADMSEQ_DELACTPARMMAP + 1;
    public static final int PROCESS_ADMSEQ_ADDFIELD = PROCESS_ADMSEQ_GETFIELDS + 1;
    public static final int PROCESS_ADMSEQ_DELFIELD = PROCESS_ADMSEQ_ADDFIELD + 1;
    public static final int PROCESS_ADMSEQ_UPDFIELD = PROCESS_ADMSEQ_DELFIELD + 1;
    /**
     * These codes take 2200 to 2209, ten codes in one chain.
     */
    public static final int PROCESS_ADMINVJ_FINDMETHODS = 2200;
    public static final int PROCESS_ADMINVJ_FINDMETHODPARMS = PROCESS_ADMINVJ_FINDMETHODS + 1;
    public static final int PROCESS_ADMINVJ_GETBASICINFO = PROCESS_ADMINVJ_FINDMETHODPARMS + 1;
    public static final int PROCESS_ADMINVJ_GETMETHODPARMS = PROCESS_ADMINVJ_GETBASICINFO + 1;
    public static final int PROCESS_ADMINVJ_UPDBASICINFO = PROCESS_ADMINVJ_GETMETHODPARMS + 1;
    public static final int PROCESS_ADMINVJ_ADDMETHOD = PROCESS_ADMINVJ_UPDBASICINFO + 1;
    public static final int PROCESS_ADMINVJ_DELMETHOD = PROCESS_ADMINVJ_ADDMETHOD + 1;
    public static final int PROCESS_ADMINVJ_ADDMETHODPARM = PROCESS_ADMINVJ_DELMETHOD + 1;
    public static final int PROCESS_ADMINVJ_DELMETHODPARM = PROCESS_ADMINVJ_ADDMETHODPARM + 1;
    public static final int PROCESS_ADMINVJ_MOVEMETHODPARM = PROCESS_ADMINVJ_DELMETHODPARM + 1;
    /**
     * These codes take 2250 to 2257, and 2258 and 2259 stay free before PROCESS_REMOTE_SENDPARMS
     * at 2260.
     */
    public static final int PROCESS_ADMPROD_GETDEFFILE = 2250;
    public static final int PROCESS_ADMPROD_PUTDEFFILE = PROCESS_ADMPROD_GETDEFFILE + 1;
    public static final int PROCESS_ADMPROD_STATQUERY = PROCESS_ADMPROD_PUTDEFFILE + 1;
    public static final int PROCESS_ADMPROD_GETSCRIPTFILE = PROCESS_ADMPROD_STATQUERY + 1;
    public static final int PROCESS_ADMPROD_PUTSCRIPTFILE = PROCESS_ADMPROD_GETSCRIPTFILE + 1;
    public static final int PROCESS_ADMPROD_GETFILE = PROCESS_ADMPROD_PUTSCRIPTFILE + 1;
    public static final int PROCESS_ADMPROD_PUTFILE = PROCESS_ADMPROD_GETFILE + 1;
    public static final int PROCESS_ADMPROD_COMPILESCRIPT = PROCESS_ADMPROD_PUTFILE + 1;
    /**
     * Three codes, 2260 to 2262.
     */
    public static final int PROCESS_REMOTE_SENDPARMS = 2260;
    public static final int PROCESS_REMOTE_SENDMODEL = PROCESS_REMOTE_SENDPARMS + 1;
    public static final int PROCESS_REMOTE_SENDWORK = PROCESS_REMOTE_SENDMODEL + 1;
    /**
     * Four codes, 2270 to 2273, the highest PROCESS_ values.
     */
    public static final int PROCESS_ADMSUBPROCI_GETPROCS = 2270;
    public static final int PROCESS_ADMSUBPROCI_GETALLPROCS = PROCESS_ADMSUBPROCI_GETPROCS + 1;
    public static final int PROCESS_ADMSUBPROCI_ADDPROC = PROCESS_ADMSUBPROCI_GETALLPROCS + 1;
    public static final int PROCESS_ADMSUBPROCI_REMPROC = PROCESS_ADMSUBPROCI_ADDPROC + 1;
    /**
     * The structured-database admin block spans 3500 to 3550 and is split into sub-runs at offsets
     * 0, 10, 20, 30 and 40 from STRUCDB_ADM_START.
     */
    public static final int STRUCDB_ADM_START = 3500;
    public static final int STRUCDB_ADM_END = STRUCDB_ADM_START + 50;
    public static final int STRUCDB_ADM_GETTABLES = STRUCDB_ADM_START;
    public static final int STRUCDB_ADM_GETTABLECOLUMNS = STRUCDB_ADM_GETTABLES + 1;
    public static final int STRUCDB_ADM_GETINDEXES = STRUCDB_ADM_GETTABLECOLUMNS + 1;
    public static final int STRUCDB_ADM_CREATEINDEX = STRUCDB_ADM_GETINDEXES + 1;
    public static final int STRUCDB_ADM_ENABLEDBINDX = STRUCDB_ADM_CREATEINDEX + 1;
    public static final int STRUCDB_ADM_DELETEINDEX = STRUCDB_ADM_ENABLEDBINDX + 1;
    public static final int STRUCDB_ADM_UPDATEINDEX = STRUCDB_ADM_DELETEINDEX + 1;
    /**
     * An offset of 10 gives 3510. The first sub-run ended at 3506, so 3507 to 3509 are free.
     */
    public static final int STRUCDB_ADM_CREATEFIELD = STRUCDB_ADM_START + 10;
    public static final int STRUCDB_ADM_UPDFIELD = STRUCDB_ADM_CREATEFIELD + 1;
    public static final int STRUCDB_ADM_DELFIELD = STRUCDB_ADM_UPDFIELD + 1;
    public static final int STRUCDB_ADM_MOVEFIELD = STRUCDB_ADM_DELFIELD + 1;
    public static final int STRUCDB_ADM_GETFIELDS = STRUCDB_ADM_MOVEFIELD + 1;
    public static final int STRUCDB_ADM_GETSTMTS = STRUCDB_ADM_GETFIELDS + 1;
    public static final int STRUCDB_ADM_GETSTMTOUTS = STRUCDB_ADM_GETSTMTS + 1;
    /**
     * An offset of 20 gives 3520, and this run goes to 3524.
     */
    public static final int STRUCDB_ADM_ADDINDEXSTMT = STRUCDB_ADM_START + 20;
    public static final int STRUCDB_ADM_UPDINDEXSTMT = STRUCDB_ADM_ADDINDEXSTMT + 1;
    public static final int STRUCDB_ADM_ADDINDEXSTMTOUT = STRUCDB_ADM_UPDINDEXSTMT + 1;
    public static final int STRUCDB_ADM_UPDINDEXSTMTOUT = STRUCDB_ADM_ADDINDEXSTMTOUT + 1;
    public static final int STRUCDB_ADM_DELINDEXSTMTOUT = STRUCDB_ADM_UPDINDEXSTMTOUT + 1;
    /**
     * An offset of 30 gives 3530, and this nine-code run ends at STRUCDB_ADM_DELECLASSATTR, 3538.
     */
    public static final int STRUCDB_ADM_GETECLASSES = STRUCDB_ADM_START + 30;
    public static final int STRUCDB_ADM_CREATEECLASS = STRUCDB_ADM_GETECLASSES + 1;
    public static final int STRUCDB_ADM_UPDECLASS = STRUCDB_ADM_CREATEECLASS + 1;
    public static final int STRUCDB_ADM_DELETEECLASS = STRUCDB_ADM_UPDECLASS + 1;
    public static final int STRUCDB_ADM_ADDECLASSSTMT = STRUCDB_ADM_DELETEECLASS + 1;
    public static final int STRUCDB_ADM_UPDECLASSSTMT = STRUCDB_ADM_ADDECLASSSTMT + 1;
    public static final int STRUCDB_ADM_GETECLASSATTRS = STRUCDB_ADM_UPDECLASSSTMT + 1;
    public static final int STRUCDB_ADM_ADDECLASSATTR = STRUCDB_ADM_GETECLASSATTRS + 1;
    public static final int STRUCDB_ADM_DELECLASSATTR = STRUCDB_ADM_ADDECLASSATTR + 1;
    /**
     * An offset of 40 gives 3540, and this run goes to STRUCDB_ADM_GETECLFUNCPARMS at 3547.
     */
    public static final int STRUCDB_ADM_GETECLFUNCS = STRUCDB_ADM_START + 40;
    public static final int STRUCDB_ADM_ADDECLFUNC = STRUCDB_ADM_GETECLFUNCS + 1;
    public static final int STRUCDB_ADM_UPDECLFUNC = STRUCDB_ADM_ADDECLFUNC + 1;
    public static final int STRUCDB_ADM_DELETEECLFUNC = STRUCDB_ADM_UPDECLFUNC + 1;
    public static final int STRUCDB_ADM_ADDECLFUNCPARM = STRUCDB_ADM_DELETEECLFUNC + 1;
    public static final int STRUCDB_ADM_UPDECLFUNCPARM = STRUCDB_ADM_ADDECLFUNCPARM + 1;
    public static final int STRUCDB_ADM_DELECLFUNCPARM = STRUCDB_ADM_UPDECLFUNCPARM + 1;
    public static final int STRUCDB_ADM_GETECLFUNCPARMS = STRUCDB_ADM_DELECLFUNCPARM + 1;
    /**
     * The user codes begin one past STRUCDB_ADM_END, at 3551, so 3550 itself is unassigned. They
     * run to STRUCDB_USR_EXEFUNC at 3553.
     */
    public static final int STRUCDB_USR_GETECLFUNCS = STRUCDB_ADM_END + 1;
    public static final int STRUCDB_USR_GETECLFUNCPARMS = STRUCDB_USR_GETECLFUNCS + 1;
    public static final int STRUCDB_USR_EXEFUNC = STRUCDB_USR_GETECLFUNCPARMS + 1;
    /**
     * Counts from STRUCDB_USR_EXEFUNC: 3553 plus 22 gives 3575. The NOTIFY_ values therefore
     * follow any change to the STRUCDB_ base or chain, and moving STRUCDB_ADM_START by 100 moves
     * every NOTIFY_ code by 100.
     */
    public static final int NOTIFY_ADM_START = STRUCDB_USR_EXEFUNC + 22;
    /**
     * END is 24 above the start, which makes it 3599, and NOTIFY_USR_NOTIFY begins one past it at
     * 3600.
     */
    public static final int NOTIFY_ADM_END = NOTIFY_ADM_START + 24;
    public static final int NOTIFY_ADM_GETCHANNELS = NOTIFY_ADM_START;
    public static final int NOTIFY_ADM_GETCHANNELATTRS = NOTIFY_ADM_GETCHANNELS + 1;
    public static final int NOTIFY_ADM_ADDCHAN = NOTIFY_ADM_GETCHANNELATTRS + 1;
    public static final int NOTIFY_ADM_UPDCHAN = NOTIFY_ADM_ADDCHAN + 1;
    public static final int NOTIFY_ADM_DELCHAN = NOTIFY_ADM_UPDCHAN + 1;
    public static final int NOTIFY_ADM_ADDCHANATTR = NOTIFY_ADM_DELCHAN + 1;
    public static final int NOTIFY_ADM_REMCHANATTR = NOTIFY_ADM_ADDCHANATTR + 1;
    /**
     * An offset of 10 gives 3585. The channel run ended at 3581, so 3582 to 3584 are free. This
     * run ends at NOTIFY_ADM_REMNOTIFYCHAN, 3594, which is below NOTIFY_ADM_END.
     */
    public static final int NOTIFY_ADM_GETNOTIFYS = NOTIFY_ADM_START + 10;
    public static final int NOTIFY_ADM_GETNOTIFYTOS = NOTIFY_ADM_GETNOTIFYS + 1;
    public static final int NOTIFY_ADM_GETNOTIFYCHANS = NOTIFY_ADM_GETNOTIFYTOS + 1;
    public static final int NOTIFY_ADM_ADDNOTIFY = NOTIFY_ADM_GETNOTIFYCHANS + 1;
    public static final int NOTIFY_ADM_UPDNOTIFY = NOTIFY_ADM_ADDNOTIFY + 1;
    public static final int NOTIFY_ADM_DELNOTIFY = NOTIFY_ADM_UPDNOTIFY + 1;
    public static final int NOTIFY_ADM_ADDNOTIFYTO = NOTIFY_ADM_DELNOTIFY + 1;
    public static final int NOTIFY_ADM_REMNOTIFYTO = NOTIFY_ADM_ADDNOTIFYTO + 1;
    public static final int NOTIFY_ADM_ADDNOTIFYCHAN = NOTIFY_ADM_REMNOTIFYTO + 1;
    public static final int NOTIFY_ADM_REMNOTIFYCHAN = NOTIFY_ADM_ADDNOTIFYCHAN + 1;
    /**
     * NOTIFY_USR_NOTIFY is 3600 and NOTIFY_USR_CHECKPENDING is 3601.
     */
    public static final int NOTIFY_USR_NOTIFY = NOTIFY_ADM_END + 1;
    public static final int NOTIFY_USR_CHECKPENDING = NOTIFY_USR_NOTIFY + 1;
    /**
     * The aggregate admin codes have a literal base of 1600 and a bound, AGGR_ADM_STOP, at 1650.
     * They form one chain of 17 codes, from 1600 to AGGR_ADM_ENABLEINDEX at 1616.
     */
    public static final int AGGR_ADM_START = 1600;
    public static final int AGGR_ADM_STOP = AGGR_ADM_START + 50;
    public static final int AGGR_ADM_GETAGGRINDEXES = AGGR_ADM_START;
    public static final int AGGR_ADM_ADDAGGRINDEX = AGGR_ADM_GETAGGRINDEXES + 1;
    public static final int AGGR_ADM_UPDAGGRINDEX = AGGR_ADM_ADDAGGRINDEX + 1;
    public static final int AGGR_ADM_DELAGGRINDEX = AGGR_ADM_UPDAGGRINDEX + 1;
    public static final int AGGR_ADM_GETAGGRINDEXFIELDS = AGGR_ADM_DELAGGRINDEX + 1;
    public static final int AGGR_ADM_ADDAGGRINDEXFIELD = AGGR_ADM_GETAGGRINDEXFIELDS + 1;
    public static final int AGGR_ADM_DELAGGRINDEXFIELD = AGGR_ADM_ADDAGGRINDEXFIELD + 1;
    public static final int AGGR_ADM_UPDAGGRINDEXFIELD = AGGR_ADM_DELAGGRINDEXFIELD + 1;
    public static final int AGGR_ADM_GETALLINDEXES = AGGR_ADM_UPDAGGRINDEXFIELD + 1;
    public static final int AGGR_ADM_GETAGGRCOMPINDEXES = AGGR_ADM_GETALLINDEXES + 1;
    public static final int AGGR_ADM_ADDAGGRCOMPINDEX = AGGR_ADM_GETAGGRCOMPINDEXES + 1;
    public static final int AGGR_ADM_DELAGGRCOMPINDEX = AGGR_ADM_ADDAGGRCOMPINDEX + 1;
    public static final int AGGR_ADM_GETAGGRFIELDMAPS = AGGR_ADM_DELAGGRCOMPINDEX + 1;
    public static final int AGGR_ADM_ADDAGGRFIELDMAP = AGGR_ADM_GETAGGRFIELDMAPS + 1;
    public static final int AGGR_ADM_DELAGGRFIELDMAP = AGGR_ADM_ADDAGGRFIELDMAP + 1;
    public static final int AGGR_ADM_GETINDEXFULLID = AGGR_ADM_DELAGGRFIELDMAP + 1;
    public static final int AGGR_ADM_ENABLEINDEX = AGGR_ADM_GETINDEXFULLID + 1;
    /**
     * The external-index admin codes have a base of 1900 and a bound, EXT_ADM_STOP, at 1930. They
     * form one chain of 18 codes, from 1900 to 1917.
     */
    public static final int EXT_ADM_START = 1900;
    public static final int EXT_ADM_STOP = EXT_ADM_START + 30;
    public static final int EXT_ADM_GETEXTINDEXES = EXT_ADM_START;
    public static final int EXT_ADM_ADDEXTINDEX = EXT_ADM_GETEXTINDEXES + 1;
    public static final int EXT_ADM_UPDEXTINDEX = EXT_ADM_ADDEXTINDEX + 1;
    public static final int EXT_ADM_DELEXTINDEX = EXT_ADM_UPDEXTINDEX + 1;
    public static final int EXT_ADM_GETEXTINDEXFIELDS = EXT_ADM_DELEXTINDEX + 1;
    public static final int EXT_ADM_ADDEXTINDEXFIELD = EXT_ADM_GETEXTINDEXFIELDS + 1;
    public static final int EXT_ADM_DELEXTINDEXFIELD = EXT_ADM_ADDEXTINDEXFIELD + 1;
    public static final int EXT_ADM_UPDEXTINDEXFIELD = EXT_ADM_DELEXTINDEXFIELD + 1;
    public static final int EXT_ADM_GETEXTFIELDMAPS = EXT_ADM_UPDEXTINDEXFIELD + 1;
    public static final int EXT_ADM_ADDEXTFIELDMAP = EXT_ADM_GETEXTFIELDMAPS + 1;
    public static final int EXT_ADM_DELEXTFIELDMAP = EXT_ADM_ADDEXTFIELDMAP + 1;
    public static final int EXT_ADM_GETEXTINDEXATTRS = EXT_ADM_DELEXTFIELDMAP + 1;
    public static final int EXT_ADM_ADDEXTINDEXATTR = EXT_ADM_GETEXTINDEXATTRS + 1;
    public static final int EXT_ADM_DELEXTINDEXATTR = EXT_ADM_ADDEXTINDEXATTR + 1;
    public static final int EXT_ADM_ENABLEEXTINDEX = EXT_ADM_DELEXTINDEXATTR + 1;
    public static final int EXT_ADM_GETEXTINDEXATTRNAMES = EXT_ADM_ENABLEEXTINDEX + 1;
    public static final int EXT_ADM_GETEXTENGINEATTRNAMES = EXT_ADM_GETEXTINDEXATTRNAMES + 1;
    public static final int EXT_ADM_AUTOADDINDEXFIELDS = EXT_ADM_GETEXTENGINEATTRNAMES + 1;
    /**
     * Starts one past EXT_ADM_STOP, at 1931, and chains to EXT_AUTOMAPEXTINDEX at 1937.
     */
    public static final int EXT_GETEINFO = EXT_ADM_STOP + 1;
    public static final int EXT_WEBDAV = EXT_GETEINFO + 1;
    public static final int EXT_ELEMENTLOCATION = EXT_WEBDAV + 1;
    public static final int EXT_CREATEELEMENT = EXT_ELEMENTLOCATION + 1;
    public static final int EXT_GETEXTPROFILES = EXT_CREATEELEMENT + 1;
    public static final int EXT_GETEXTPROFILEPROPS = EXT_GETEXTPROFILES + 1;
    public static final int EXT_AUTOMAPEXTINDEX = EXT_GETEXTPROFILEPROPS + 1;
    /**
     * Adds 3, which gives 1940 and leaves 1938 and 1939 unassigned.
     */
    public static final int EXT_CHECKSUM_DO = EXT_AUTOMAPEXTINDEX + 3;
    /**
     * Adds 10 to EXT_CHECKSUM_DO, which gives 1950, below PROCESS_PROCCMD at 2000.
     */
    public static final int EXT_USR_CREELEMENT = EXT_CHECKSUM_DO + 10;
    /**
     * The scheduler codes start at 4000 and chain to SCHED_DODISCOVERY at 4020, 21 codes in all.
     */
    public static final int SCHED_ADDTASK = 4000;
    public static final int SCHED_UPDTASK = SCHED_ADDTASK + 1;
    public static final int SCHED_DELTASK = SCHED_UPDTASK + 1;
    public static final int SCHED_GETTASK = SCHED_DELTASK + 1;
    public static final int SCHED_GETTASKS = SCHED_GETTASK + 1;
    public static final int SCHED_GETCOMMANDS = SCHED_GETTASKS + 1;
    /**
     * SCHED_START_CMND through SCHED_VALPARMS_CMND take the values 4006 to 4011.
     */
    public static final int SCHED_START_CMND = SCHED_GETCOMMANDS + 1;
    public static final int SCHED_STOP_CMND = SCHED_START_CMND + 1;
    public static final int SCHED_CONTINUE_CMND = SCHED_STOP_CMND + 1;
    public static final int SCHED_SUSPEND_CMND = SCHED_CONTINUE_CMND + 1;
    public static final int SCHED_GETSTATUS_CMND = SCHED_SUSPEND_CMND + 1;
    public static final int SCHED_VALPARMS_CMND = SCHED_GETSTATUS_CMND + 1;
    public static final int SCHED_FINISHED = SCHED_VALPARMS_CMND + 1;
    public static final int SCHED_GETHISTORY = SCHED_FINISHED + 1;
    public static final int SCHED_NOWTASK = SCHED_GETHISTORY + 1;
    public static final int SCHED_STOPTASK = SCHED_NOWTASK + 1;
    public static final int SCHED_SUSPENDTASK = SCHED_STOPTASK + 1;
    public static final int SCHED_STATUSTASK = SCHED_SUSPENDTASK + 1;
    public static final int SCHED_TASKRUN = SCHED_STATUSTASK + 1;
    public static final int SCHED_GETFORMATS = SCHED_TASKRUN + 1;
    public static final int SCHED_DODISCOVERY = SCHED_GETFORMATS + 1;
    /**
     * MIG_SCHED_START is 4100. MIG_SCHED_STOP, CACHE_SCHED_START and DATA_SCHED_EMPTYRB follow as
     * 4101, 4102 and 4103.
     */
    public static final int MIG_SCHED_START = 4100;
    public static final int MIG_SCHED_STOP = MIG_SCHED_START + 1;
    public static final int CACHE_SCHED_START = MIG_SCHED_STOP + 1;
    public static final int DATA_SCHED_EMPTYRB = CACHE_SCHED_START + 1;
    /**
     * An offset of 10 from MIG_SCHED_START gives 4110, and DATA_DEL_SCHED_STOP on the next line is
     * 4111.
     */
    public static final int DATA_DEL_SCHED_START = MIG_SCHED_START + 10;
    public static final int DATA_DEL_SCHED_STOP = DATA_DEL_SCHED_START + 1;
    /**
     * A separate literal, 4400, that is not derived from the chains around it.
     */
    public static final int NATIVE_SCHED_DELELEMENT = 4400;
    /**
     * Continues from DATA_SCHED_EMPTYRB (4103), not from the lines just above, so declaration
     * order is not numeric order here. This code is 4104, and the chain goes on to
     * IDXBACKUP_SCHED_STOP at 4108. That end sits just below DATA_DEL_SCHED_START at 4110, so a
     * second new code on this chain would equal 4110.
     */
    public static final int DATA_SCHED_TRDUMP = DATA_SCHED_EMPTYRB + 1;
    public static final int COMM_SCHED_TRDUMP = DATA_SCHED_TRDUMP + 1;
    public static final int ARCHIVE_SCHED_TRDUMP = COMM_SCHED_TRDUMP + 1;
    public static final int IDXBACKUP_SCHED_START = ARCHIVE_SCHED_TRDUMP + 1;
    public static final int IDXBACKUP_SCHED_STOP = IDXBACKUP_SCHED_START + 1;

    /**
     * These are string keys, not numbers. String literals are interned by the language, so
     * NATIVEAUTH_INFO and NATIVEPOSTPROC_INFO refer to the same String instance. When the other
     * side of a comparison comes from run-time input, use equals, because such a string need not
     * be the same instance.
     */
    public static final String NATIVEAUTH_INFO = "info";
    public static final String NATIVEAUTH_USERS = "users";
    public static final String NATIVEAUTH_GETUSER = "getuser";
    /**
     * The value is "usersattrs", while NATIVEAUTH_GROUPATTRS is "groupattrs". A key must match the
     * literal exactly, whatever the field name suggests.
     */
    public static final String NATIVEAUTH_USERATTRS = "usersattrs";
    public static final String NATIVEAUTH_ADDUSER = "adduser";
    public static final String NATIVEAUTH_UPDUSER = "upduser";
    public static final String NATIVEAUTH_DELUSER = "deluser";
    public static final String NATIVEAUTH_ADDUSERATTR = "adduserattr";
    public static final String NATIVEAUTH_DELUSERATTR = "deluserattr";
    public static final String NATIVEAUTH_GROUPS = "groups";
    public static final String NATIVEAUTH_ADDGROUP = "addgroup";
    public static final String NATIVEAUTH_UPDGROUP = "updgroup";
    public static final String NATIVEAUTH_DELGROUP = "delgroup";
    public static final String NATIVEAUTH_ADDGROUPATTR = "addgroupattr";
    public static final String NATIVEAUTH_DELGROUPATTR = "delgroupattr";
    public static final String NATIVEAUTH_GROUPATTRS = "groupattrs";
    public static final String NATIVEAUTH_ALLUSERSCNT = "alluserscnt";
    public static final String NATIVEAUTH_ALLGROUPSCNT = "allgroupscnt";
    public static final String NATIVEAUTH_USERMEMBERS = "usermembers";
    public static final String NATIVEAUTH_GROUPMEMBERS = "groupmembers";
    /**
     * The literals are the abbreviated forms "addusergrp" and "delusergrp", and matching uses
     * these exact values.
     */
    public static final String NATIVEAUTH_ADDUSERGROUP = "addusergrp";
    public static final String NATIVEAUTH_DELUSERGROUP = "delusergrp";
    public static final String NATIVEAUTH_SCLASSES = "sclasses";
    public static final String NATIVEAUTH_SCLASSESFORPRIV = "sclassesforpriv";
    public static final String NATIVEAUTH_SCLASSGROUPS = "sclassgrps";
    public static final String NATIVEAUTH_SCLASSPRIVS = "sclassprivs";
    public static final String NATIVEAUTH_ADDSCLASSPRIV = "addsclasspriv";
    public static final String NATIVEAUTH_DELSCLASSPRIV = "delsclasspriv";
    public static final String NATIVEAUTH_ADDSCLASS = "addsclass";
    public static final String NATIVEAUTH_UPDSCLASS = "updsclass";
    public static final String NATIVEAUTH_DELSCLASS = "delsclass";
    public static final String NATIVEAUTH_PROFILES = "profiles";
    public static final String NATIVEAUTH_DEFSCHANGED = "defschanged";

    /**
     * This group writes keys with an underscore between the parts, unlike the run-together keys
     * above. For example, NATIVEAUTH_USR_UPDPSWD is "usr_updpswd".
     */
    public static final String NATIVEAUTH_USR_UPDPSWD = "usr_updpswd";
    /**
     * The field-type keys share names with the NATIVE_ADM_ field-type codes 1120 to 1123, but
     * nothing in this class links a key to its numeric code.
     */
    public static final String NATIVEAUTH_ADM_GETFIELDTYPES = "get_fieldtypes";
    public static final String NATIVEAUTH_ADM_ADDFIELDTYPE = "add_fieldtype";
    public static final String NATIVEAUTH_ADM_UPDFIELDTYPE = "upd_fieldtype";
    public static final String NATIVEAUTH_ADM_DELFIELDTYPE = "del_fieldtype";

    /**
     * In the index keys, the literals say "index" and "idxfield" where the field names say
     * OPENINDX and INDXFIELD. For example, NATIVEAUTH_ADM_GETOPENINDXS is "get_indexes".
     */
    public static final String NATIVEAUTH_ADM_GETINDXFIELDS = "get_indexfields";
    public static final String NATIVEAUTH_ADM_GETOPENINDXS = "get_indexes";
    public static final String NATIVEAUTH_ADM_ADDOPENINDX = "add_index";
    public static final String NATIVEAUTH_ADM_UPDOPENINDX = "upd_index";
    public static final String NATIVEAUTH_ADM_DELOPENINDX = "del_index";
    public static final String NATIVEAUTH_ADM_ENABLEOPENINDX = "enable_index";
    /**
     * "exists_index" puts the verb first like the other keys here. Its numeric namesake,
     * NATIVE_ADM_OPENINDXEXISTS, is 1145.
     */
    public static final String NATIVEAUTH_ADM_OPENINDXEXISTS = "exists_index";
    public static final String NATIVEAUTH_ADM_ADDINDXFIELD = "add_idxfield";
    public static final String NATIVEAUTH_ADM_UPDINDXFIELD = "upd_idxfield";
    public static final String NATIVEAUTH_ADM_DELINDXFIELD = "del_idxfield";
    public static final String NATIVEAUTH_ADM_REORDERINDXFIELD = "reorder_idxfield";

    /**
     * The authorization names use three prefixes, ADMIN_, USER_ and WFUSER_, and each prefix has a
     * "*" form and an "_ANY" form besides the specific rights. The asterisk is just part of the
     * literal, and this class does no pattern matching with it.
     */
    public static final String AUTH_ADMINALL = "ADMIN_*";
    public static final String AUTH_ADMINANY = "ADMIN_ANY";
    public static final String AUTH_ADMINVIEW = "ADMIN_VIEW";
    public static final String AUTH_ADMINGRANT = "ADMIN_GRANT";
    public static final String AUTH_ADMINCREATE = "ADMIN_CREATE";
    public static final String AUTH_ADMINUPDATE = "ADMIN_UPDATE";
    public static final String AUTH_ADMINDELETE = "ADMIN_DELETE";
    public static final String AUTH_ADMINREVISE = "ADMIN_REVISE";
    /**
     * The USER_ rights include USER_INDEX and USER_INSERT, which have no ADMIN_ counterpart in
     * this class.
     */
    public static final String AUTH_USERALL = "USER_*";
    public static final String AUTH_USERANY = "USER_ANY";
    public static final String AUTH_USERVIEW = "USER_VIEW";
    public static final String AUTH_USERCREATE = "USER_CREATE";
    public static final String AUTH_USERINDEX = "USER_INDEX";
    public static final String AUTH_USERINSERT = "USER_INSERT";
    public static final String AUTH_USERDELETE = "USER_DELETE";
    public static final String AUTH_USERUPDATE = "USER_UPDATE";
    public static final String AUTH_USERREVISE = "USER_REVISE";
    public static final String AUTH_USERGRANT = "USER_GRANT";
    /**
     * The WFUSER_ rights differ from the other two sets: SUSPEND and TERMINATE appear only here,
     * and there is no WFUSER_DELETE or WFUSER_GRANT.
     */
    public static final String AUTH_WFUSERVIEW = "WFUSER_VIEW";
    public static final String AUTH_WFUSERCREATE = "WFUSER_CREATE";
    public static final String AUTH_WFUSERSUSPEND = "WFUSER_SUSPEND";
    public static final String AUTH_WFUSERUPDATE = "WFUSER_UPDATE";
    public static final String AUTH_WFUSERTERMINATE = "WFUSER_TERMINATE";
    public static final String AUTH_WFUSERALL = "WFUSER_*";
    public static final String AUTH_WFUSERANY = "WFUSER_ANY";

    /**
     * The PLAINSQL_ codes start at 2000 and run to PLAINSQL_CANCEL at 2007, the same numbers as
     * PROCESS_PROCCMD through PROCESS_ADM_DELPROC. Java rejects two equal constants as case labels
     * in one switch, so the two sets cannot be told apart by the number alone.
     */
    public static final int PLAINSQL_SELECT = 2000;
    public static final int PLAINSQL_UPDATE = PLAINSQL_SELECT + 1;
    public static final int PLAINSQL_UPDATES = PLAINSQL_UPDATE + 1;
    public static final int PLAINSQL_DBINFO = PLAINSQL_UPDATES + 1;
    /**
     * PLAINSQL_COMMIT is 2004 and PLAINSQL_ROLLBACK is 2005.
     */
    public static final int PLAINSQL_COMMIT = PLAINSQL_DBINFO + 1;
    public static final int PLAINSQL_ROLLBACK = PLAINSQL_COMMIT + 1;
    public static final int PLAINSQL_GETSESSION = PLAINSQL_ROLLBACK + 1;
    public static final int PLAINSQL_CANCEL = PLAINSQL_GETSESSION + 1;

    /**
     * These notification names are Strings, so they share no value space with the int NOTIFY_
     * codes above.
     */
    public static final String NOTIFY_MASTERENGINE = "MASTER_ENGINE";
    public static final String NOTIFY_MASTERINDEX = "MASTER_INDEX";

    /**
     * A single literal, 3000, that lies between the PROCESS_ codes (highest 2273) and the STRUCDB_
     * codes (from 3500).
     */
    public static final int NATIVE_FORWARDPOSTPROC = 3000;
    /**
     * Holds "info", the same literal as NATIVEAUTH_INFO, so the two fields are equal Strings and
     * cannot be told apart by value.
     */
    public static final String NATIVEPOSTPROC_INFO = "info";

    /**
     * 5000 is the highest int value in the class, above NATIVE_SCHED_DELELEMENT at 4400.
     */
    public static final int ACTIVE_SYNC = 5000;
}
