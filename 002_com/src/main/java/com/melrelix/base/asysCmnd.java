/*
 * Defines the integer command codes, the text sub-command names and the privilege name strings
 * that Agent Sys code compares against; it holds only public static final fields, with no methods
 * and no instance state. The integer codes sit in numeric bands, mostly written in hexadecimal,
 * and many bands carry a ...START and an ...END (or ...STOP) pair, where each START equals the
 * first command of its band. Several names share one value, such as DATA_ names that mirror
 * NATIVE_USR_ ones, so equal ints can't both label cases in one switch. Every field is a
 * compile-time constant, so javac copies its value into each class that uses it, and a changed
 * value reaches callers only once they are recompiled.
 */
package com.melrelix.base;

/**
 *  Various Command values recognizable by the Agent Sys.
 *  All the command values are here.
 */
public class asysCmnd
{

/***** Agent Control commands **************************/
   public static final int    CONTROL_PULSE = 0x0001;
   /**
    * Control codes count up by one from CONTROL_PULSE at 0x0001 to CONTROL_DISCONNECT at 0x001B
    * (decimal 27) with no gaps; nothing else in this class uses a value below 0x0065, so 0x001C to
    * 0x0064 are free.
    */
   public static final int    CONTROL_GETAGENTS = 0x0002;
   public static final int    CONTROL_GETTRACES = 0x0003;
   public static final int    CONTROL_SETTRACEOPTION = 0x0004;
   public static final int    CONTROL_SETTRACEENABLED = 0x0005;
   public static final int    CONTROL_GETTRACEBUFFER = 0x0006;
   public static final int    CONTROL_CLEARTRACEBUFFER = 0x0007;
   public static final int    CONTROL_GETTEXTFILE = 0x0008;
   /**
    * Similar names in other bands hold different numbers: CONTROL_AGENTGETSERVERS is 0x0012,
    * NATIVE_ADM_GETSERVERS is 0x04B0 and PROCESS_ADM_GETSERVERS is 0x07E1, so a shared word in a
    * name never means an equal code.
    */
   public static final int    CONTROL_GETSERVERS = 0x0009;
   public static final int    CONTROL_GETACTIVITY = 0x000A;
   public static final int    CONTROL_SETDEDICATEDCONNECT = 0x000B;
   public static final int    CONTROL_CHANGEPSWD = 0x000C;
   public static final int    CONTROL_GETTRANSCOUNT = 0x000D;
   public static final int    CONTROL_STOPALL = 0x000E;
   public static final int    CONTROL_AGENTSTATUS = 0x000F;
   public static final int    CONTROL_GETSCHEDCMDS = 0x0010;
   public static final int    CONTROL_GETAGENTHEALTH = 0x0011;
   public static final int    CONTROL_AGENTGETSERVERS = 0x0012;
   public static final int    CONTROL_GETAGENTPULSE = 0x0013;
   public static final int    CONTROL_GETLICENSES = 0x0014;
   public static final int    CONTROL_GETLICENSESTATUS = 0x0015;
   public static final int    CONTROL_UPLOADFILE = 0x0016;
   public static final int    CONTROL_RESTART = 0x0017;
   public static final int    CONTROL_GETEXTPSWDS = 0x0018;
   public static final int    CONTROL_ADDEXTPSWD = 0x0019;
   public static final int    CONTROL_DELEXTPSWD = 0x001A;
   public static final int    CONTROL_DISCONNECT = 0x001B;

/***** Data and Media commands **************************/
   public static final int    DATA_GETFILE = 0x0065;
   /**
    * Data and media codes start at 0x0065, which is decimal 101, and run without gaps to 0x0074
    * (116).
    */
   public static final int    DATA_GETFILES = 0x0066;
   public static final int    DATA_PUTFILE = 0x0067;
   public static final int    DATA_PUTFILES = 0x0068;
   public static final int    DATA_DELETEFILE = 0x0069;
   public static final int    DATA_DELETEFILES = 0x006A;
   public static final int    DATA_MEDIAREADY = 0x006B;
   public static final int    DATA_SENDDIRECT = 0x006C;
   public static final int    DATA_PUTFILESDIRECT = 0x006D;
   public static final int    DATA_GETFILEDIRECT = 0x006E;
   public static final int    DATA_FILEEXIST = 0x006F;
   public static final int    DATA_GETINVENTORY = 0x0070;
   public static final int    DATA_FILESEXIST = 0x0071;
   public static final int    DATA_GETAGENTLIST = 0x0072;
   public static final int    DATA_GETAGENTCLOSE = 0x0073;
   public static final int    DATA_UPDRETENTION = 0x0074;          //  New Archiving - set retention time

/***** Data Details commands **************************/
   public static final int    DATA_ENGINECMD = 0x00C8;
   /**
    * The data details band starts at DATA_ENGINECMD, 0x00C8 or decimal 200; its codes go 200 to
    * 205, skip 206 through 209, and resume at DATA_GETDATAENGINES, 0x00D2 or 210, ending at 0x00D9
    * (217).
    */
   public static final int    DATA_LISTREAD = 0x00C9;
   public static final int    DATA_LISTCLOSE = 0x00CA;
   /**
    * These DATA_ lookups do not share values with their NATIVE_CFGADM_ namesakes: DATA_GETENGINES
    * is 0x00CB while NATIVE_CFGADM_GETENGINES is 0x0578, and DATA_GETAUTHMNGRS (0x00CC) and
    * DATA_GETPOSTPROCS (0x00CD) differ from 0x0582 and 0x058C in the same way.
    */
   public static final int    DATA_GETENGINES = 0x00CB;
   public static final int    DATA_GETAUTHMNGRS = 0x00CC;
   public static final int    DATA_GETPOSTPROCS = 0x00CD;
   public static final int    DATA_GETDATAENGINES = 0x00D2;
   public static final int    DATA_GETINDEXES = 0x00D3;            //  DATAENGINE: Get list of indexes for the engine
   public static final int    DATA_GETINDEXFIELDS = 0x00D4;        //  DATAENGINE: Get list of index fields for the index
   public static final int    DATA_INDEXSEARCH = 0x00D5;           //  DATAENGINE: Start index search on an index
   public static final int    DATA_DEFSCHANGED = 0x00D6;           //  AUTHSERVER: ID of widest current schema change among all classes
   public static final int    DATA_GETHANDLER = 0x00D7;            //  HTTPSVR: get the handler for the element content
   public static final int    DATA_GETMIMETYPE = 0x00D8;           //  HTTPSVR: get the MIME type for an element
   public static final int    DATA_GETENGINEATTRNAMES = 0x00D9;    //  DATAENGINE: get list of engine attribute names

   /**
    * From here down to DATA_GETFIELDLIST each DATA_ name holds the exact value of a NATIVE_USR_ or
    * NATIVE_ command declared below, for example 0x0505 is also NATIVE_USR_GETELEMENTPROPS; any
    * int compared with either name matches both, and the two names cannot appear as separate case
    * labels in one switch.
    */
   public static final int    DATA_GETELEMENTPROPS = 0x0505;
   public static final int    DATA_GETELEMENTATTRS = 0x0502;
   public static final int    DATA_ADDELEMENTATTR = 0x0503;
   public static final int    DATA_DELELEMENTATTR = 0x0504;
   public static final int    DATA_GETCONTENT = 0x0519;
   /**
    * These entries are not in numeric order: 0x0500 and 0x0501 come after 0x0505 and 0x0519, and
    * 0x03E9 follows 0x051A, so the position of a name in this list says nothing about its size.
    */
   public static final int    DATA_GETECLASSES = 0x0500;
   public static final int    DATA_GETECLASSATTRS = 0x0501;
   public static final int    DATA_GETELEMENTCONTENTS = 0x052B;
   /**
    * 0x0528 and 0x0529 equal NATIVE_USR_INSERTELEMENT and NATIVE_USR_REMOVEELEMENT, the first two
    * values of the container band from NATIVE_USR_CONTAINERSTART (0x0528) to
    * NATIVE_USR_CONTAINEREND (0x053C).
    */
   public static final int    DATA_INSERTELEMENT = 0x0528;
   public static final int    DATA_REMOVEELEMENT = 0x0529;
   /**
    * 0x0514 (decimal 1300) is held by four other names as well: NATIVE_USR_ADDELEMENT,
    * NATIVE_USR_COMPOUNDSTART, NATIVE_USR_ELEMENTEND and NATIVE_ADM_CCLASSSEND.
    */
   public static final int    DATA_ADDELEMENT = 0x0514;            //  EDM: add content element
   public static final int    DATA_DELELEMENT = 0x051A;            //  EDM: delete content element
   /**
    * DATA_INFO, 0x03E9 or 1001, falls in the native authorization band and equals NATIVE_INFO, not
    * any code in the 0x0500 range that the neighbouring DATA_ names share.
    */
   public static final int    DATA_INFO = 0x03E9;
   /**
    * 0x0547 matches NATIVE_USR_GETELEMENTCCLASS in the band from 0x0546 to 0x0550, and 0x053F on
    * the next line matches NATIVE_USR_GETFIELDLIST in the index band from 0x053C to 0x0546.
    */
   public static final int    DATA_GETELEMENTCCLASS = 0x0547;
   public static final int    DATA_GETFIELDLIST = 0x053F;

/***** EDM Admin commands **************************/
   public static final int    DATA_ADM_ADDECLASS = 0x00FA;
   /**
    * EDM admin codes begin at DATA_ADM_ADDECLASS, 0x00FA or 250, and run without gaps to 0x010A
    * (266); the NATIVE_ADM_ codes with similar names start at 0x044C (1100), so no value in the
    * two families is equal.
    */
   public static final int    DATA_ADM_UPDECLASS = 0x00FB;
   public static final int    DATA_ADM_DELECLASS = 0x00FC;
   public static final int    DATA_ADM_ADDECLASSATTR = 0x00FD;
   public static final int    DATA_ADM_DELECLASSATTR = 0x00FE;
   public static final int    DATA_ADM_GETECLASSES = 0x00FF;
   public static final int    DATA_ADM_ADDOPENINDX = 0x0100;
   public static final int    DATA_ADM_UPDOPENINDX = 0x0101;
   public static final int    DATA_ADM_DELOPENINDX = 0x0102;
   public static final int    DATA_ADM_ENABLEOPENINDX = 0x0103;
   public static final int    DATA_ADM_ADDINDXFIELD = 0x0104;
   public static final int    DATA_ADM_UPDINDXFIELD = 0x0105;
   public static final int    DATA_ADM_DELINDXFIELD = 0x0106;
   public static final int    DATA_ADM_REORDERINDXFIELD = 0x0107;
   public static final int    DATA_ADM_GETOPENINDXS = 0x0108;
   public static final int    DATA_ADM_GETINDXFIELDS = 0x0109;
   public static final int    DATA_ADM_GETECLASSATTRS = 0x010A;

/***** Logging commands **************************/
   public static final int    AUDIT_GET = 0x02BC;
   /**
    * Audit codes take 0x02BC to 0x02BF, decimal 700 to 703.
    */
   public static final int    AUDIT_PUT = 0x02BD;
   public static final int    AUDIT_STOP = 0x02BE;
   public static final int    AUDIT_XML_CONFIG = 0x02BF;

/***** IMPORT commands **************************/
   public static final int    IMPORT_BUNDLE = 0x0320;
   /**
    * Import codes run from IMPORT_BUNDLE at 0x0320 (800) to 0x032A (810) with no gaps, the two
    * _NEXT variants taking the last two values.
    */
   public static final int    IMPORT_START  = 0x0321;
   public static final int    IMPORT_STOP	 = 0x0322;
   public static final int    IMPORT_DELETE_BUNDLES = 0x0323;
   public static final int    IMPORT_REPROCESS_BUNDLES = 0x0324;
   public static final int    IMPORT_GET_STATS = 0x0325;
   public static final int    IMPORT_GET_ERRORS = 0x0326;
   public static final int    IMPORT_DELETE_BATCHES = 0x0327;
   public static final int    IMPORT_UNDELETE_BUNDLES = 0x0328;
   public static final int    IMPORT_GET_STATS_NEXT = 0x0329;
   public static final int    IMPORT_GET_ERRORS_NEXT = 0x032A;

/***** Native Authorization commands **************************/
   public static final int    NATIVE_FORWARDAUTH = 0x03E8;
   /**
    * Native authorization codes start at NATIVE_FORWARDAUTH, 0x03E8 or 1000, and go up by one to
    * NATIVE_IDXBACKUP_STOP at 0x03F0 (1008); NATIVE_INFO holds the value that DATA_INFO also
    * holds.
    */
   public static final int    NATIVE_INFO = 0x03E9;
   public static final int    NATIVE_GETAUTHCLASSES = 0x03EA;
   public static final int    NATIVE_VERIFYUSER = 0x03EB;
   public static final int    NATIVE_GETAUTHUSERS = 0x03EC;
   public static final int    NATIVE_GETAUTHGROUPS = 0x03ED;
   public static final int    NATIVE_EMPTYRECYCLEBIN = 0x03EE;
   public static final int    NATIVE_IDXBACKUP = 0x03EF;			 //  IDX Backup
   public static final int    NATIVE_IDXBACKUP_STOP = 0x03F0;

   /**
    * START here, 0x044C (1100), equals NATIVE_ADM_GETECLASSES, and END, 0x0460 (1120), equals
    * NATIVE_ADM_FLDTYPESTART of the next band; the ECLASS commands use 1100 to 1109, ten of the
    * twenty values before END.
    */
   public static final int    NATIVE_ADM_ECLASSSTART = 0x044C;
   /**
    * Because END holds the same number as the next START, a test that includes both bounds places
    * 0x0460 in this band and in the FLDTYPE band, while a test that excludes END places it only in
    * the FLDTYPE band.
    */
   public static final int    NATIVE_ADM_ECLASSEND = 0x0460;
   public static final int    NATIVE_ADM_GETECLASSES = 0x044C;
   public static final int    NATIVE_ADM_ADDECLASS = 0x044D;
   public static final int    NATIVE_ADM_DELECLASS = 0x044E;
   public static final int    NATIVE_ADM_UPDECLASS = 0x044F;
   public static final int    NATIVE_ADM_GETECLASSATTRS = 0x0450;
   public static final int    NATIVE_ADM_ADDECLASSATTR = 0x0451;
   public static final int    NATIVE_ADM_DELECLASSATTR = 0x0452;
   public static final int    NATIVE_ADM_GETECLASSRSTS = 0x0453;
   public static final int    NATIVE_ADM_ADDECLASSRSTS = 0x0454;
   public static final int    NATIVE_ADM_DELECLASSRSTS = 0x0455;

   /**
    * The FLDTYPE band runs from 0x0460 (1120) to 0x0474 (1140), and its seven commands use 1120 to
    * 1126.
    */
   public static final int    NATIVE_ADM_FLDTYPESTART = 0x0460;
   /**
    * This END, 0x0474, is also NATIVE_ADM_OPENINDXSTART and NATIVE_ADM_GETOPENINDXS, so the
    * FLDTYPE and OPENINDX bands meet without a gap.
    */
   public static final int    NATIVE_ADM_FLDTYPEEND = 0x0474;
   public static final int    NATIVE_ADM_GETFIELDTYPES = 0x0460;
   public static final int    NATIVE_ADM_ADDFIELDTYPE = 0x0461;
   public static final int    NATIVE_ADM_DELFIELDTYPE = 0x0462;
   public static final int    NATIVE_ADM_UPDFIELDTYPE = 0x0463;
   public static final int    NATIVE_ADM_GETEFLDTYPELIST = 0x0464;
   public static final int    NATIVE_ADM_ADDFLDTYPELIST = 0x0465;
   public static final int    NATIVE_ADM_DELFLDTYPELIST = 0x0466;
   
   /**
    * The OPENINDX band runs from 0x0474 (1140) to 0x0488 (1160). Its commands use 1140 to 1145,
    * leave 0x047A and 0x047B unassigned, use 0x047C to 0x0480 (1148 to 1152), leave 0x0481 and
    * 0x0482 unassigned, and end with NATIVE_ADM_GETINDXLINKS at 0x0483 (1155).
    */
   public static final int    NATIVE_ADM_OPENINDXSTART = 0x0474;
   public static final int    NATIVE_ADM_OPENINDXEND = 0x0488;
   public static final int    NATIVE_ADM_GETOPENINDXS = 0x0474;
   public static final int    NATIVE_ADM_ADDOPENINDX = 0x0475;
   public static final int    NATIVE_ADM_UPDOPENINDX = 0x0476;
   public static final int    NATIVE_ADM_DELOPENINDX = 0x0477;
   public static final int    NATIVE_ADM_ENABLEOPENINDX = 0x0478;
   public static final int    NATIVE_ADM_OPENINDXEXISTS = 0x0479;
   public static final int    NATIVE_ADM_GETINDXFIELDS = 0x047C;
   public static final int    NATIVE_ADM_ADDINDXFIELD = 0x047D;
   public static final int    NATIVE_ADM_UPDINDXFIELD = 0x047E;
   public static final int    NATIVE_ADM_DELINDXFIELD = 0x047F;
   public static final int    NATIVE_ADM_REORDERINDXFIELD = 0x0480;
   public static final int    NATIVE_ADM_GETINDXLINKS = 0x0483;
   
   /**
    * The content band is forty values wide, 0x0488 (1160) to 0x04B0 (1200), twice the width of the
    * twenty-value NATIVE_ADM_ bands on either side; its archive, volume, filter and cache
    * subgroups together use every value from 1160 to 1187.
    */
   public static final int    NATIVE_ADM_CONTENTSTART = 0x0488;
   public static final int    NATIVE_ADM_CONTENTEND = 0x04B0;
   public static final int    NATIVE_ADM_GETARCHIVES = 0x0488;
   public static final int    NATIVE_ADM_GETVOLUMEARCHIVES = 0x0489;         //  get archives that include the given volume
   public static final int    NATIVE_ADM_GETFILTERARCHIVES = 0x048A;         //  get archives that include the given filter
   public static final int    NATIVE_ADM_GETSERVERARCHIVES = 0x048B;         //  get archives that include volumes mounted on the server (itself)
   public static final int    NATIVE_ADM_GETARCHIVERECORD = 0x048C;          //  get archive by ID
   public static final int    NATIVE_ADM_ADDARCHIVE = 0x048D;
   public static final int    NATIVE_ADM_UPDARCHIVE = 0x048E;
   public static final int    NATIVE_ADM_DELARCHIVE = 0x048F;
   public static final int    NATIVE_ADM_GETARCHIVEVOLUMES = 0x0490;         //  get volumes included from an archive
   public static final int    NATIVE_ADM_GETARCHIVEFILTERS = 0x0491;         //  get filters included from an archive
   public static final int    NATIVE_ADM_ADDARCHIVEVOLUME = 0x0492;
   public static final int    NATIVE_ADM_DELARCHIVEVOLUME = 0x0493;
   public static final int    NATIVE_ADM_UPDARCHIVEVOLUME = 0x0494;
   public static final int    NATIVE_ADM_ADDARCHIVEFILTER = 0x0495;
   public static final int    NATIVE_ADM_DELARCHIVEFILTER = 0x0496;
   public static final int    NATIVE_ADM_GETUNASSIGNEDVOLUMES = 0x0497;         //  get volumes NOT included from an archive
   
   /**
    * Volume commands follow the archive commands directly at 0x0498, so the archive subgroup has
    * no spare value before them; any value added to this band without renumbering has to come
    * after 0x04A3, the last cache code.
    */
   public static final int    NATIVE_ADM_GETVOLUMES = 0x0498;
   public static final int    NATIVE_ADM_ADDVOLUME = 0x0499;
   public static final int    NATIVE_ADM_UPDVOLUME = 0x049A;
   public static final int    NATIVE_ADM_DELVOLUME = 0x049B;
   
   public static final int    NATIVE_ADM_GETFILTERS = 0x049C;
   public static final int    NATIVE_ADM_ADDFILTER = 0x049D;
   public static final int    NATIVE_ADM_UPDFILTER = 0x049E;
   public static final int    NATIVE_ADM_DELFILTER = 0x049F;
   
   /**
    * Cache commands take 0x04A0 to 0x04A3 (1184 to 1187), leaving 0x04A4 through 0x04AF unassigned
    * below NATIVE_ADM_CONTENTEND.
    */
   public static final int    NATIVE_ADM_GETCACHES = 0x04A0;
   public static final int    NATIVE_ADM_ADDCACHE = 0x04A1;
   public static final int    NATIVE_ADM_UPDCACHE = 0x04A2;
   public static final int    NATIVE_ADM_DELCACHE = 0x04A3;

   /**
    * The engine band runs from 0x04B0 (1200) to 0x04C4 (1220), with its server commands at 1200 to
    * 1204; unlike the bands above, its END is not reused as a START, because the next band below
    * begins at 0x04E2 (1250).
    */
   public static final int    NATIVE_ADM_ENGINESTART = 0x04B0;
   public static final int    NATIVE_ADM_ENGINEEND = 0x04C4;
   public static final int    NATIVE_ADM_GETSERVERS = 0x04B0;
   public static final int    NATIVE_ADM_ADDSERVER = 0x04B1;
   public static final int    NATIVE_ADM_UPDSERVER = 0x04B2;
   public static final int    NATIVE_ADM_DELSERVER = 0x04B3;
   public static final int    NATIVE_ADM_UPDSERVERADDR = 0x04B4;
   
   /**
    * The CCLASS band begins at 0x04E2 (1250); its commands here use 1250 to 1256, and the CCSTATE
    * commands further down start at 0x04F6 (1270).
    */
   public static final int    NATIVE_ADM_CCLASSSTART = 0x04E2;
   public static final int    NATIVE_ADM_CCLASSSEND = 0x0514;
   public static final int    NATIVE_ADM_GETCCLASSES = 0x04E2;
   public static final int    NATIVE_ADM_ADDCCLASS = 0x04E3;
   public static final int    NATIVE_ADM_UPDCCLASS = 0x04E4;
   public static final int    NATIVE_ADM_DELCCLASS = 0x04E5;
   public static final int    NATIVE_ADM_GETCCLASSSTATES = 0x04E6;
   public static final int    NATIVE_ADM_ADDCCLASSSTATE = 0x04E7;
   public static final int    NATIVE_ADM_DELCCLASSSTATE = 0x04E8;

   /**
    * CCSTATE commands occupy 0x04F6 to 0x04FE (1270 to 1278); no name in this class holds a value
    * from 0x04E9 through 0x04F5.
    */
   public static final int    NATIVE_ADM_GETCCSTATES = 0x04F6;
   public static final int    NATIVE_ADM_ADDCCSTATE = 0x04F7;
   public static final int    NATIVE_ADM_UPDCCSTATE = 0x04F8;
   public static final int    NATIVE_ADM_DELCCSTATE = 0x04F9;
   public static final int    NATIVE_ADM_GETCCSTATELOCS = 0x04FA;
   public static final int    NATIVE_ADM_ADDCCSTATELOC = 0x04FB;
   public static final int    NATIVE_ADM_DELCCSTATELOC = 0x04FC;
   public static final int    NATIVE_ADM_GETCCRANGE = 0x04FD;
   public static final int    NATIVE_ADM_UPDCCRANGE = 0x04FE;
   
   /**
    * The user element band runs from 0x0500 (1280) to 0x0514 (1300). Its commands use 1280 to
    * 1287, leave 0x0508 unassigned, and use 0x0509 to 0x050C (1289 to 1292); 0x0500 through 0x0505
    * are also held by DATA_ names above.
    */
   public static final int    NATIVE_USR_ELEMENTSTART = 0x0500;
   public static final int    NATIVE_USR_ELEMENTEND = 0x0514;
   public static final int    NATIVE_USR_GETECLASSES = 0x0500;
   public static final int    NATIVE_USR_GETECLASSATTRS = 0x0501;
   public static final int    NATIVE_USR_GETELEMENTATTRS = 0x0502;
   public static final int    NATIVE_USR_ADDELEMENTATTR = 0x0503;
   public static final int    NATIVE_USR_DELELEMENTATTR = 0x0504;
   public static final int    NATIVE_USR_GETELEMENTPROPS = 0x0505;
   public static final int    NATIVE_USR_UPDELEMENTDESCR = 0x0506;
   public static final int    NATIVE_USR_UPDELEMENTSCLASS = 0x0507;
   public static final int    NATIVE_USR_GETELEMENTXREFS = 0x0509;
   public static final int    NATIVE_USR_ADDELEMENTXREF = 0x050A;
   public static final int    NATIVE_USR_UPDELEMENTXREF = 0x050B;
   public static final int    NATIVE_USR_DELELEMENTXREF = 0x050C;

   /**
    * The compound band runs from 0x0514 (1300) to 0x0528 (1320) and every value from 1300 to 1316
    * is taken; 0x0514, 0x0519 and 0x051A are also held by DATA_ names above.
    */
   public static final int    NATIVE_USR_COMPOUNDSTART = 0x0514;
   public static final int    NATIVE_USR_COMPOUNDEND = 0x0528;
   public static final int    NATIVE_USR_ADDELEMENT = 0x0514;
   public static final int    NATIVE_USR_PUTDONE = 0x0515;
   public static final int    NATIVE_USR_PUTSDONE = 0x0516;
   public static final int    NATIVE_USR_GETDONE = 0x0517;
   public static final int    NATIVE_USR_GETSDONE = 0x0518;
   public static final int    NATIVE_USR_GETCONTENT = 0x0519;
   public static final int    NATIVE_USR_DELELEMENT = 0x051A;
   public static final int    NATIVE_USR_ADDELEMENTBATCH = 0x051B;
   public static final int    NATIVE_USR_ADDRECYCLEBIN = 0x051C;
   public static final int    NATIVE_USR_RESTRECYCLEBIN = 0x051D;
   public static final int    NATIVE_USR_EMPTYELEMENTS = 0x051E;
   public static final int    NATIVE_USR_EMPTYELEMENTSSHED = 0x051F;
   public static final int    NATIVE_USR_REPLACECONTENT = 0x0520;
   public static final int    NATIVE_USR_UPDFILESIZE = 0x0521;
   public static final int    NATIVE_USR_DELELEMENTS = 0x0522;
   public static final int    NATIVE_USR_UPDCONTENTRETENTION = 0x0523;
   public static final int    NATIVE_USR_GETCONTENTS = 0x0524;

   /**
    * The container band runs from 0x0528 (1320) to 0x053C (1340) and uses 1320 to 1325; 0x0528,
    * 0x0529 and 0x052B are also held by DATA_ names above.
    */
   public static final int    NATIVE_USR_CONTAINERSTART = 0x0528;
   public static final int    NATIVE_USR_CONTAINEREND = 0x053C;
   public static final int    NATIVE_USR_INSERTELEMENT = 0x0528;
   public static final int    NATIVE_USR_REMOVEELEMENT = 0x0529;
   public static final int    NATIVE_USR_REORDERELEMENT = 0x052A;
   public static final int    NATIVE_USR_GETELEMENTCONTENTS = 0x052B;
   public static final int    NATIVE_USR_UPDDYNAMICCONTENT = 0x052C;        //  updates the data for the dynamic content
   public static final int    NATIVE_USR_GETDYNAMICCONTENT = 0x052D;        //  gets the data for the dynamic content

   /**
    * The index band is ten values wide, 0x053C (1340) to 0x0546 (1350), and uses 1340 to 1343.
    */
   public static final int    NATIVE_USR_INDEXSTART = 0x053C;
   public static final int    NATIVE_USR_INDEXEND = 0x0546;
   public static final int    NATIVE_USR_ADDUPDINDEX = 0x053C;
   public static final int    NATIVE_USR_DELINDEX = 0x053D;
   public static final int    NATIVE_USR_GETINDEXFIELDS = 0x053E;
   public static final int    NATIVE_USR_GETFIELDLIST = 0x053F;

   /**
    * This band is also ten values wide, 0x0546 (1350) to 0x0550 (1360), with four commands at 1350
    * to 1353; its END is the START of the batch content band that follows.
    */
   public static final int    NATIVE_USR_CCLASSSTART = 0x0546;
   public static final int    NATIVE_USR_CCLASSEND = 0x0550;
   public static final int    NATIVE_USR_GETCONTENTCLASSES = 0x0546;
   public static final int    NATIVE_USR_GETELEMENTCCLASS = 0x0547;
   public static final int    NATIVE_USR_UPDELEMENTCCLASS = 0x0548;
   public static final int    NATIVE_USR_GETELEMENTSBYVOL = 0x0549;      //  New Archiving - get all elements stored in volume

   /**
    * Batch content runs from 0x0550 (1360) to 0x0564 (1380) and uses 1360 to 1363; batch migration
    * then runs from 0x0564 to 0x0578 (1400) and uses 1380 to 1390 with no gaps.
    */
   public static final int    NATIVE_BATCH_BATCHCONTENTSTART = 0x0550;         //  special start for Batch content commands
   public static final int    NATIVE_BATCH_BATCHCONTENTEND = 0x0564;           //  special end for Batch content commands
   public static final int    NATIVE_BATCH_GETCACHEITEMS = 0x0550;             //  Get all items in cache for a worker
   public static final int    NATIVE_BATCH_GETALLCACHES = 0x0551;              //  get all items in all caches of all workers
   public static final int    NATIVE_BATCH_GETCACHEINFO = 0x0552;              //  Get general info about the cache group the worker belongs
   public static final int    NATIVE_BATCH_DELCACHEITEMS = 0x0553;             //  Deleted the selected item ids for the worker

   public static final int    NATIVE_BATCH_BATCHMIGRATESTART = 0x0564;         //  ARC - special start for Batch migration commands
   /**
    * 0x0578 is also NATIVE_CFGADM_INSTSTART and NATIVE_CFGADM_GETENGINES, declared further down,
    * so the chain of adjoining START and END values passes from the NATIVE_BATCH_ names into the
    * NATIVE_CFGADM_ ones.
    */
   public static final int    NATIVE_BATCH_BATCHMIGRATEEND = 0x0578;           //  ARC - special end for Batch migration commands
   public static final int    NATIVE_BATCH_GETBATCHVOLUMES = 0x0564;           //  ARC - Get all volume IDs for batch migration operations
   public static final int    NATIVE_BATCH_GETCCLASSONGOING = 0x0565;          //  ARC - Get info about the incomplete migration operation for the checkout class
   public static final int    NATIVE_BATCH_GETARCHIVEDETAILS = 0x0566;         //  ARC - get details for all the archive IDs in the input list
   public static final int    NATIVE_BATCH_GETDOMAINARCHIVES = 0x0567;         //  ARC - Get list of all archive IDs the domain has checked out. Match with input list to get full details
   public static final int    NATIVE_BATCH_GETMIGRATIONITEMS = 0x0568;         //  ARC - Get the next item
   public static final int    NATIVE_BATCH_DELMIGRATIONITEMS = 0x0569;         //  ARC - Delete the next items
   public static final int    NATIVE_BATCH_UPDCHECKHINT = 0x056A;              //  ARC - Update the class check hint info with a success result in the latest migration round
   public static final int    NATIVE_BATCH_RESERVEVOLSPACE = 0x056B;           //  ARC - Reserves a new space for addition
   public static final int    NATIVE_BATCH_UNRESERVEVOLSPACE = 0x056C;         //  ARC - Unreserves a previous reserved space for addition
   public static final int    NATIVE_BATCH_ADDLOCATIONS = 0x056D;              //  ARC - If volume not full adds file to locations
   public static final int    NATIVE_BATCH_CHECKDELLASTS = 0x056E;             //  ARC - Checks the domain.deleted._batch_tmp_fileids if still pending for deletion

   /**
    * This band sits apart from the earlier user bands, at 0x06A4 (1700) to 0x06B8 (1720), and uses
    * 1700 to 1704; it is declared before the NATIVE_CFGADM_ bands even though those hold lower
    * values, 1400 to 1550.
    */
   public static final int    NATIVE_USR_CONTENTSTART = 0x06A4;
   public static final int    NATIVE_USR_CONTENTEND = 0x06B8;
   public static final int    NATIVE_USR_GETCONTENTKEY = 0x06A4;
   public static final int    NATIVE_USR_GETCONTENTARCHIVES = 0x06A5;
   public static final int    NATIVE_USR_UPDCONTENTUSERDATA = 0x06A6;
   public static final int    NATIVE_USR_GETCONTENTUSERDATA = 0x06A7;
   public static final int    NATIVE_USR_UPDELEMENTEXPIRATION = 0x06A8;

   public static final int    NATIVE_USR_VERSTART = 0x06B8;                //  EDM: Version Server Commands
   /**
    * The VER band runs from 0x06B8 (1720) to 0x06CC (1740), with eight commands at 1720 to 1727;
    * its END is the START of the ACL band.
    */
   public static final int    NATIVE_USR_VEREND = 0x06CC; 
   public static final int    NATIVE_USR_VERGETTREE = 0x06B8;              //  EDM: Get element vers object tree struct
   public static final int    NATIVE_USR_VERADDCONTROL = 0x06B9;           //  EDM: Add version control to application object
   public static final int    NATIVE_USR_VERCHECKOUT = 0x06BA;             //  EDM: Checkout version - converted from EDM obj to SCM file
   public static final int    NATIVE_USR_VERUNCHECKOUT = 0x06BB;           //  EDM: Undo checkout version - discard the SCM changes
   public static final int    NATIVE_USR_VERCHECKIN = 0x06BC;              //  EDM: Check-in version - SCM file converted to EDM obj content
   public static final int    NATIVE_USR_VERGETHISTORY = 0x06BD;           //  EDM: HIerarchical history
   public static final int    NATIVE_USR_VERINFO = 0x06BE;                 //  EDM: Get Version info
   public static final int    NATIVE_USR_VERMAKECURRENT = 0x06BF;          //  EDM: Make the selected version current

   public static final int    NATIVE_USR_ACLSTART = 0x06CC;                //  EDM: ACL Server Commands
   /**
    * The ACL band runs from 0x06CC (1740) to 0x06E0 (1760), with five commands at 1740 to 1744.
    */
   public static final int    NATIVE_USR_ACLEND = 0x06E0; 
   public static final int    NATIVE_USR_ACLGETALL = 0x06CC;               //  EDM: Get - return complete ACL data
   public static final int    NATIVE_USR_ACLCHANGEUSER = 0x06CD;           //  EDM: Change - change privs for user
   public static final int    NATIVE_USR_ACLCHANGEGROUP = 0x06CE;          //  EDM: Change - change privs for group
   public static final int    NATIVE_USR_ACLADDENTRY = 0x06CF;             //  EDM: Add entry for user or group
   public static final int    NATIVE_USR_ACLREMENTRY = 0x06D0;             //  EDM: Remove entry for user or group

   /**
    * The NATIVE_CFGADM_INST band is fifty values wide, 0x0578 (1400) to 0x05AA (1450), and holds
    * three subgroups that start on round decimal values: engine commands at 1400 to 1406, AUTHMNGR
    * commands at 0x0582 (1410) to 1418 and POSTPROC commands at 0x058C (1420) to 1428.
    */
   public static final int    NATIVE_CFGADM_INSTSTART = 0x0578;
   public static final int    NATIVE_CFGADM_INSTEND = 0x05AA;
   public static final int    NATIVE_CFGADM_GETENGINES = 0x0578;
   public static final int    NATIVE_CFGADM_ADDENGINE = 0x0579;
   public static final int    NATIVE_CFGADM_UPDENGINE = 0x057A;
   public static final int    NATIVE_CFGADM_DELENGINE = 0x057B;
   public static final int    NATIVE_CFGADM_GETENGINEATTRS = 0x057C;
   public static final int    NATIVE_CFGADM_ADDENGINEATTR = 0x057D;
   public static final int    NATIVE_CFGADM_DELENGINEATTR = 0x057E;
   /**
    * 0x057F through 0x0581 are unassigned, so the AUTHMNGR subgroup begins at 0x0582, decimal
    * 1410.
    */
   public static final int    NATIVE_CFGADM_GETAUTHMNGRS = 0x0582;
   public static final int    NATIVE_CFGADM_ADDAUTHMNGR = 0x0583;
   public static final int    NATIVE_CFGADM_UPDAUTHMNGR = 0x0584;
   public static final int    NATIVE_CFGADM_DELAUTHMNGR = 0x0585;
   public static final int    NATIVE_CFGADM_GETAUTHMNGRATTRS = 0x0586;
   public static final int    NATIVE_CFGADM_ADDAUTHMNGRATTR = 0x0587;
   public static final int    NATIVE_CFGADM_DELAUTHMNGRATTR = 0x0588;
   public static final int    NATIVE_CFGADM_ADDAUTHMNGRENG = 0x0589;
   public static final int    NATIVE_CFGADM_DELAUTHMNGRENG = 0x058A;
   /**
    * 0x058B is unassigned; the POSTPROC subgroup repeats the AUTHMNGR layout one for one, so each
    * POSTPROC code is the matching AUTHMNGR code plus 10, for example NATIVE_CFGADM_ADDAUTHMNGR
    * 0x0583 (1411) and NATIVE_CFGADM_ADDPOSTPROC 0x058D (1421).
    */
   public static final int    NATIVE_CFGADM_GETPOSTPROCS = 0x058C;
   public static final int    NATIVE_CFGADM_ADDPOSTPROC = 0x058D;
   public static final int    NATIVE_CFGADM_UPDPOSTPROC = 0x058E;
   public static final int    NATIVE_CFGADM_DELPOSTPROC = 0x058F;
   public static final int    NATIVE_CFGADM_GETPOSTPROCATTRS = 0x0590;
   public static final int    NATIVE_CFGADM_ADDPOSTPROCATTR = 0x0591;
   public static final int    NATIVE_CFGADM_DELPOSTPROCATTR = 0x0592;
   public static final int    NATIVE_CFGADM_ADDPOSTPROCENG = 0x0593;
   public static final int    NATIVE_CFGADM_DELPOSTPROCENG = 0x0594;

   /**
    * The NATIVE_CFGADM_CLASS band runs from 0x05AA (1450) to 0x05DC (1500); ENGINECLASS uses 1450
    * to 1453, AUTHMNGRCLASS 0x05B4 (1460) to 1463 and POSTPROCCLASS 0x05BE (1470) to 1473, each
    * subgroup ten above the one before.
    */
   public static final int    NATIVE_CFGADM_CLASSSTART = 0x05AA;
   public static final int    NATIVE_CFGADM_CLASSEND = 0x05DC;
   public static final int    NATIVE_CFGADM_GETENGINECLASS = 0x05AA;
   public static final int    NATIVE_CFGADM_ADDENGINECLASS = 0x05AB;
   public static final int    NATIVE_CFGADM_UPDENGINECLASS = 0x05AC;
   public static final int    NATIVE_CFGADM_DELENGINECLASS = 0x05AD;
   public static final int    NATIVE_CFGADM_GETAUTHMNGRCLASS = 0x05B4;
   public static final int    NATIVE_CFGADM_ADDAUTHMNGRCLASS = 0x05B5;
   public static final int    NATIVE_CFGADM_UPDAUTHMNGRCLASS = 0x05B6;
   public static final int    NATIVE_CFGADM_DELAUTHMNGRCLASS = 0x05B7;
   public static final int    NATIVE_CFGADM_GETPOSTPROCCLASS = 0x05BE;
   public static final int    NATIVE_CFGADM_ADDPOSTPROCCLASS = 0x05BF;
   public static final int    NATIVE_CFGADM_UPDPOSTPROCCLASS = 0x05C0;
   public static final int    NATIVE_CFGADM_DELPOSTPROCCLASS = 0x05C1;

   /**
    * The three GET...CLASSATTRS codes follow the POSTPROCCLASS subgroup at 0x05C2 to 0x05C4 (1474
    * to 1476), in the order engine, AUTHMNGR, POSTPROC.
    */
   public static final int    NATIVE_CFGADM_GETENGINECLASSATTRS = 0x05C2;
   public static final int    NATIVE_CFGADM_GETAUTHMNGRCLASSATTRS = 0x05C3;
   public static final int    NATIVE_CFGADM_GETPOSTPROCCLASSATTRS = 0x05C4;

   /**
    * The NATIVE_CFGADM_DOMAIN band runs from 0x05DC (1500) to 0x060E (1550), and its eleven
    * commands fill 1500 to 1510.
    */
   public static final int    NATIVE_CFGADM_DOMAINSTART = 0x05DC;
   public static final int    NATIVE_CFGADM_DOMAINEND = 0x060E;
   public static final int    NATIVE_CFGADM_GETDOMAINS = 0x05DC;
   public static final int    NATIVE_CFGADM_ADDDOMAIN = 0x05DD;
   public static final int    NATIVE_CFGADM_UPDDOMAIN = 0x05DE;
   public static final int    NATIVE_CFGADM_DELDOMAIN = 0x05DF;
   public static final int    NATIVE_CFGADM_GETDOMAINMACHS = 0x05E0;
   public static final int    NATIVE_CFGADM_ADDDOMAINMACH = 0x05E1;
   public static final int    NATIVE_CFGADM_DELDOMAINMACH = 0x05E2;
   public static final int    NATIVE_CFGADM_GETDOMAININTERS = 0x05E3;
   public static final int    NATIVE_CFGADM_ADDDOMAININTER = 0x05E4;
   public static final int    NATIVE_CFGADM_DELDOMAININTER = 0x05E5;
   public static final int    NATIVE_CFGADM_UPDDOMAININTERORDER = 0x05E6;

/***** Process Data API commands **************************/
   public static final int    PROCESS_DB_GETMACHINE = 0x0708;
   /**
    * Process database codes start at PROCESS_DB_GETMACHINE, 0x0708 or 1800, and run without gaps
    * to 0x072A (1834).
    */
   public static final int    PROCESS_DB_GETPROCCLASSES = 0x0709;
   public static final int    PROCESS_DB_GETPROCS = 0x070A;
   public static final int    PROCESS_DB_GETUSRPROCCLASSES = 0x070B;
   public static final int    PROCESS_DB_GETUSRPROCS = 0x070C;
   public static final int    PROCESS_DB_ADDTEMPPROC = 0x070D;
   public static final int    PROCESS_DB_HASPROCAUTH = 0x070E;
   public static final int    PROCESS_DB_FILTERAUTH = 0x070F;
   public static final int    PROCESS_DB_DELTEMPPROC = 0x0710;
   public static final int    PROCESS_DB_UPDPROCREC = 0x0711;
   public static final int    PROCESS_DB_GETREMAGENTS = 0x0712;
   public static final int    PROCESS_DB_ADDREMAGENT = 0x0713;
   public static final int    PROCESS_DB_UPDREMAGENT = 0x0714;
   public static final int    PROCESS_DB_DELREMAGENT = 0x0715;
   /**
    * These three SQL codes, 0x0716 to 0x0718 (1814 to 1816), are separate numbers from the
    * PLAINSQL_ codes near the end of this class, which start at decimal 2000.
    */
   public static final int    PROCESS_DB_EXECUTESQL = 0x0716;
   public static final int    PROCESS_DB_EXECUTEMULTISQL = 0x0717;
   public static final int    PROCESS_DB_EXECUTESELECTSQL = 0x0718;
   public static final int    PROCESS_DB_CREATEINSTTABLES = 0x0719;
   public static final int    PROCESS_DB_GETINSTRECORD = 0x071A;
   public static final int    PROCESS_DB_GETINSTREVSTATUS = 0x071B;
   public static final int    PROCESS_DB_UPDINSTRECORD = 0x071C;
   public static final int    PROCESS_DB_GETACTINST = 0x071D;
   public static final int    PROCESS_DB_GETPROCINST = 0x071E;
   public static final int    PROCESS_DB_GETACTHIST = 0x071F;
   public static final int    PROCESS_DB_GETACTEXPT = 0x0720;
   public static final int    PROCESS_DB_HASPROCUSRAUTH = 0x0721;
   public static final int    PROCESS_DB_GETREMAGENTDETAILS = 0x0722;
   public static final int    PROCESS_DB_CREATESUBPROCTABLE = 0x0723;
   public static final int    PROCESS_DB_DELREVISIONRECS = 0x0724;
   public static final int    PROCESS_DB_GETACTINSTSP = 0x0725;
   public static final int    PROCESS_DB_GETUSERALIAS = 0x0726;
   /**
    * The alias codes here, 0x0726 to 0x0729, differ from the PROCESS_USR_ alias codes of the same
    * names, which start at 0x0820.
    */
   public static final int    PROCESS_DB_GETALIASUSER = 0x0727;
   public static final int    PROCESS_DB_ADDUSERALIAS = 0x0728;
   public static final int    PROCESS_DB_REMUSERALIAS = 0x0729;
   public static final int    PROCESS_DB_CHECKINSTTABLES = 0x072A;

/*** 
 *  BPM Server Commands
 *  Commands related exclusively to the Process Server.
 */
   public static final int    PROCESS_PROCCMD = 0x07D0;
   /**
    * BPM server codes begin at PROCESS_PROCCMD, 0x07D0 or decimal 2000, and the admin commands run
    * without gaps to PROCESS_ADM_GETFILE at 0x07EB (2027); the first four values here are also
    * held by the PLAINSQL_ names further down.
    */
   public static final int    PROCESS_ADM_GETPROPS = 0x07D1;
   public static final int    PROCESS_ADM_GETPROCCLASSES = 0x07D2;
   public static final int    PROCESS_ADM_GETPROCS = 0x07D3;
   public static final int    PROCESS_ADM_FORWARDAUTH = 0x07D4;
   public static final int    PROCESS_ADM_GETAUTHCLASSES = 0x07D5;
   public static final int    PROCESS_ADM_ADDPROC = 0x07D6;
   public static final int    PROCESS_ADM_DELPROC = 0x07D7;
   public static final int    PROCESS_ADM_GETSTAGINGINFO = 0x07D8;
   public static final int    PROCESS_ADM_SAVESTAGING = 0x07D9;
   public static final int    PROCESS_ADM_COMMITSTAGING = 0x07DA;
   public static final int    PROCESS_ADM_CLEARSTAGING = 0x07DB;
   public static final int    PROCESS_ADM_RESERVESTAGING = 0x07DC;
   public static final int    PROCESS_ADM_RELEASESTAGING = 0x07DD;
   public static final int    PROCESS_ADM_ENABLEPROC = 0x07DE;
   public static final int    PROCESS_ADM_GETHANDLERS = 0x07DF;
   public static final int    PROCESS_ADM_GETFIELDTYPES = 0x07E0;
   public static final int    PROCESS_ADM_GETSERVERS = 0x07E1;
   public static final int    PROCESS_ADM_ADDSERVER = 0x07E2;
   public static final int    PROCESS_ADM_UPDSERVER = 0x07E3;
   public static final int    PROCESS_ADM_DELSERVER = 0x07E4;
   public static final int    PROCESS_ADM_GETREMAGENTS = 0x07E5;
   public static final int    PROCESS_ADM_ADDREMAGENT = 0x07E6;
   public static final int    PROCESS_ADM_UPDREMAGENT = 0x07E7;
   public static final int    PROCESS_ADM_DELREMAGENT = 0x07E8;
   public static final int    PROCESS_ADM_GETHANDLERPARMS = 0x07E9;
   public static final int    PROCESS_ADM_UPDPROC = 0x07EA;
   public static final int    PROCESS_ADM_GETFILE = 0x07EB;

   /**
    * User process commands start at 0x0802 (2050) and run to 0x0816 (2070), leave 0x0817 to 0x081F
    * unassigned, then continue from PROCESS_USR_GETUSERALIAS at 0x0820 (2080) to 0x082D (2093).
    */
   public static final int    PROCESS_USR_AUTHORIZEUSER = 0x0802;
   public static final int    PROCESS_USR_GETPROCDEFS = 0x0803;
   public static final int    PROCESS_USR_GETUSERROLES = 0x0804;
   public static final int    PROCESS_USR_GETPROCFIELDS = 0x0805;
   public static final int    PROCESS_USR_CREATEPROCINST = 0x0806;
   public static final int    PROCESS_USR_GETWORKLIST = 0x0807;
   public static final int    PROCESS_USR_DELWORKLIST = 0x0808;
   public static final int    PROCESS_USR_GETPINSTATTRS = 0x0809;
   public static final int    PROCESS_USR_CHECKOUT = 0x080A;
   public static final int    PROCESS_USR_CHECKIN = 0x080B;
   public static final int    PROCESS_USR_GETACTINSTATTRS = 0x080C;
   public static final int    PROCESS_USR_SETPINSTATTRS = 0x080D;
   public static final int    PROCESS_USR_PROCINSTSUSPEND = 0x080E;
   public static final int    PROCESS_USR_PROCINSTRESUME = 0x080F;
   public static final int    PROCESS_USR_PROCINSTTERMINATE = 0x0810;
   public static final int    PROCESS_USR_GETPROCREVTABLES = 0x0811;
   public static final int    PROCESS_USR_GETPINSTSEQAUDIT = 0x0812;
   public static final int    PROCESS_USR_GETSETUPINFO = 0x0813;
   public static final int    PROCESS_USR_RETIREREV = 0x0814;
   public static final int    PROCESS_USR_UNRETIREREV = 0x0815;
   public static final int    PROCESS_USR_GETPINSTACTAUDIT = 0x0816;
   /**
    * The alias group here, 0x0820 to 0x0824, includes PROCESS_USR_SETALIASUSER, which has no
    * PROCESS_DB_ counterpart among the database alias codes.
    */
   public static final int    PROCESS_USR_GETUSERALIAS = 0x0820;
   public static final int    PROCESS_USR_GETALIASUSER = 0x0821;
   public static final int    PROCESS_USR_ADDUSERALIAS = 0x0822;
   public static final int    PROCESS_USR_REMUSERALIAS = 0x0823;
   public static final int    PROCESS_USR_SETALIASUSER = 0x0824;
   public static final int    PROCESS_USR_GETALLUSERS = 0x0825;
   public static final int    PROCESS_USR_TESTCHECKIN = 0x0826;
   public static final int    PROCESS_USR_SETTEMPPSWD = 0x0827;
   public static final int    PROCESS_USR_GETREALPSWD = 0x0828;
   public static final int    PROCESS_USR_PROCINSTDESTROY = 0x0829;
   public static final int    PROCESS_USR_GETPROCFIELDLIST = 0x082A;
   public static final int    PROCESS_USR_GETACTIVITYFORM = 0x082B;
   public static final int    PROCESS_USR_GETSTARTFORM = 0x082C;
   public static final int    PROCESS_USR_GETPROCACTS = 0x082D;

   /**
    * Role admin codes occupy 0x0834 to 0x083A, decimal 2100 to 2106.
    */
   public static final int    PROCESS_ADMSR_GETROLES = 0x0834;       //  get roles
   public static final int    PROCESS_ADMSR_ADDROLE = 0x0835;        //  add role
   public static final int    PROCESS_ADMSR_DELTROLE = 0x0836;       //  delete role
   public static final int    PROCESS_ADMSR_UPDROLE = 0x0837;        //  update role
   public static final int    PROCESS_ADMSR_GETROLEPARTS = 0x0838;   //  get role parts
   public static final int    PROCESS_ADMSR_ADDROLEPART = 0x0839;    //  add role part
   public static final int    PROCESS_ADMSR_DELTROLEPART = 0x083A;   //  remove role part

   /**
    * Sequence admin codes run without gaps from 0x0848 to 0x0855, decimal 2120 to 2133.
    */
   public static final int    PROCESS_ADMSEQ_GETACTS = 0x0848;         //  get activities that share a sequence
   public static final int    PROCESS_ADMSEQ_GETACTOUT = 0x0849;       //  get activitiy sequence topology
   public static final int    PROCESS_ADMSEQ_GETACTPARMMAP = 0x084A;   //  get parameter map for activities
   public static final int    PROCESS_ADMSEQ_ADDACT = 0x084B;          //  add  activity
   public static final int    PROCESS_ADMSEQ_DELACT = 0x084C;          //  remove  activity
   public static final int    PROCESS_ADMSEQ_UPDACT = 0x084D;          //  update  activity
   public static final int    PROCESS_ADMSEQ_ADDACTOUT = 0x084E;       //  add sequence topology recs
   public static final int    PROCESS_ADMSEQ_DELACTOUT = 0x084F;       //  remove sequences topology recs
   public static final int    PROCESS_ADMSEQ_ADDACTPARMMAP = 0x0850;   //  add act parm maps
   public static final int    PROCESS_ADMSEQ_DELACTPARMMAP = 0x0851;   //  remove act parm maps
   public static final int    PROCESS_ADMSEQ_GETFIELDS = 0x0852;       //  Get process fields for activity sequence
   public static final int    PROCESS_ADMSEQ_ADDFIELD = 0x0853;        //  add activity sequence fields
   public static final int    PROCESS_ADMSEQ_DELFIELD = 0x0854;        //  remove activity sequence fields
   public static final int    PROCESS_ADMSEQ_UPDFIELD = 0x0855;        //  update activity sequence fields

   /**
    * These codes run from 0x0898 to 0x08A1, decimal 2200 to 2209.
    */
   public static final int    PROCESS_ADMINVJ_FINDMETHODS = 0x0898;         //  get list of method names from the Jar file
   public static final int    PROCESS_ADMINVJ_FINDMETHODPARMS = 0x0899;     //  get list of parameter names for the method names in the JAr file
   public static final int    PROCESS_ADMINVJ_GETBASICINFO = 0x089A;        //  get the basic info for an invoked Java method
   public static final int    PROCESS_ADMINVJ_GETMETHODPARMS = 0x089B;      //  get detailed info for one or more parms for an invoked Java method
   public static final int    PROCESS_ADMINVJ_UPDBASICINFO = 0x089C;        //  update basic info for an invoked Java method
   public static final int    PROCESS_ADMINVJ_ADDMETHOD = 0x089D;           //  add a new invoked method for an activity
   public static final int    PROCESS_ADMINVJ_DELMETHOD = 0x089E;           //  remove the invoked method for an activity
   public static final int    PROCESS_ADMINVJ_ADDMETHODPARM = 0x089F;       //  add a parameter for an invoked method
   public static final int    PROCESS_ADMINVJ_DELMETHODPARM = 0x08A0;       //  remove a parameter for an invoked method
   public static final int    PROCESS_ADMINVJ_MOVEMETHODPARM = 0x08A1;      //  move a parameter order in an invoked method

   /**
    * These codes run from 0x08CA to 0x08D1, decimal 2250 to 2257; the REMOTE group follows two
    * values later, at 0x08D4.
    */
   public static final int    PROCESS_ADMPROD_GETDEFFILE = 0x08CA;         //  get a process definition file
   public static final int    PROCESS_ADMPROD_PUTDEFFILE = 0x08CB;         //  put a process definition file
   public static final int    PROCESS_ADMPROD_STATQUERY = 0x08CC;          //  get file details for a process definition file
   public static final int    PROCESS_ADMPROD_GETSCRIPTFILE = 0x08CD;      //  get an activity script from the activity file
   public static final int    PROCESS_ADMPROD_PUTSCRIPTFILE = 0x08CE;      //  put an activity script from the activity file
   public static final int    PROCESS_ADMPROD_GETFILE = 0x08CF;            //  get a file required for compiling the apps
   public static final int    PROCESS_ADMPROD_PUTFILE = 0x08D0;            //  put a file in the backup dir
   public static final int    PROCESS_ADMPROD_COMPILESCRIPT = 0x08D1;      //  compile (or validate) an activity script

   /**
    * Remote codes are 0x08D4 to 0x08D6 (2260 to 2262), and the ADMSUBPROCI group below starts at
    * 0x08DE (2270) and ends at 0x08E1 (2273).
    */
   public static final int    PROCESS_REMOTE_SENDPARMS = 0x08D4;           //		Send Remote Activity Parameters
   public static final int    PROCESS_REMOTE_SENDMODEL = 0x08D5;           //		Send Process Model to Remote Server
   public static final int    PROCESS_REMOTE_SENDWORK = 0x08D6;            //		Send Remote Activity Instance

   public static final int    PROCESS_ADMSUBPROCI_GETPROCS = 0x08DE;       //  Get Process instances that use a process def
   public static final int    PROCESS_ADMSUBPROCI_GETALLPROCS = 0x08DF;    //  Get ALL Sub Process instances 
   public static final int    PROCESS_ADMSUBPROCI_ADDPROC = 0x08E0;        //  Add Sub Process instance records
   public static final int    PROCESS_ADMSUBPROCI_REMPROC = 0x08E1;        //  Remove Sub Process instance records

/***** Structured database commands **************************/
   public static final int    STRUCDB_ADM_START = 0x0DAC;
   /**
    * The STRUCDB_ADM band runs from 0x0DAC (3500) to 0x0DDE (3550); inside it, subgroups begin at
    * 3500, 0x0DB6 (3510), 0x0DBB (3515), 0x0DC0 (3520), 0x0DCA (3530) and 0x0DD4 (3540), and the
    * highest admin code, 0x0DDB, is 3547.
    */
   public static final int    STRUCDB_ADM_END = 0x0DDE;
   public static final int    STRUCDB_ADM_GETTABLES = 0x0DAC;
   public static final int    STRUCDB_ADM_GETTABLECOLUMNS = 0x0DAD;
   public static final int    STRUCDB_ADM_GETINDEXES = 0x0DAE;
   public static final int    STRUCDB_ADM_CREATEINDEX = 0x0DAF;
   public static final int    STRUCDB_ADM_ENABLEDBINDX = 0x0DB0;
   public static final int    STRUCDB_ADM_DELETEINDEX = 0x0DB1;
   public static final int    STRUCDB_ADM_UPDATEINDEX = 0x0DB2;       

   public static final int    STRUCDB_ADM_CREATEFIELD = 0x0DB6;
   public static final int    STRUCDB_ADM_UPDFIELD = 0x0DB7;
   public static final int    STRUCDB_ADM_DELFIELD = 0x0DB8;
   public static final int    STRUCDB_ADM_MOVEFIELD = 0x0DB9;
   public static final int    STRUCDB_ADM_GETFIELDS = 0x0DBA;

   /**
    * GETSTMTS and GETSTMTOUTS follow the field commands directly, at 3515 and 3516.
    */
   public static final int    STRUCDB_ADM_GETSTMTS = 0x0DBB;
   public static final int    STRUCDB_ADM_GETSTMTOUTS = 0x0DBC;

   /**
    * Index statement commands resume at 0x0DC0 (3520), leaving 0x0DBD to 0x0DBF unassigned.
    */
   public static final int    STRUCDB_ADM_ADDINDEXSTMT = 0x0DC0;
   public static final int    STRUCDB_ADM_UPDINDEXSTMT = 0x0DC1;
   public static final int    STRUCDB_ADM_ADDINDEXSTMTOUT = 0x0DC2;
   public static final int    STRUCDB_ADM_UPDINDEXSTMTOUT = 0x0DC3;
   public static final int    STRUCDB_ADM_DELINDEXSTMTOUT = 0x0DC4;

   /**
    * ECLASS commands in this band run from 0x0DCA to 0x0DD2 (3530 to 3538); 0x0DD3 is unassigned.
    */
   public static final int    STRUCDB_ADM_GETECLASSES = 0x0DCA;
   public static final int    STRUCDB_ADM_CREATEECLASS = 0x0DCB;
   public static final int    STRUCDB_ADM_UPDECLASS = 0x0DCC;
   public static final int    STRUCDB_ADM_DELETEECLASS = 0x0DCD;
   public static final int    STRUCDB_ADM_ADDECLASSSTMT = 0x0DCE;
   public static final int    STRUCDB_ADM_UPDECLASSSTMT = 0x0DCF;
   public static final int    STRUCDB_ADM_GETECLASSATTRS = 0x0DD0;
   public static final int    STRUCDB_ADM_ADDECLASSATTR = 0x0DD1;
   public static final int    STRUCDB_ADM_DELECLASSATTR = 0x0DD2;

   /**
    * ECLFUNC commands, 0x0DD4 to 0x0DDB (3540 to 3547), are the last values below STRUCDB_ADM_END.
    */
   public static final int    STRUCDB_ADM_GETECLFUNCS = 0x0DD4;
   public static final int    STRUCDB_ADM_ADDECLFUNC = 0x0DD5;
   public static final int    STRUCDB_ADM_UPDECLFUNC = 0x0DD6;
   public static final int    STRUCDB_ADM_DELETEECLFUNC = 0x0DD7;
   public static final int    STRUCDB_ADM_ADDECLFUNCPARM = 0x0DD8;
   public static final int    STRUCDB_ADM_UPDECLFUNCPARM = 0x0DD9;
   public static final int    STRUCDB_ADM_DELECLFUNCPARM = 0x0DDA;
   public static final int    STRUCDB_ADM_GETECLFUNCPARMS = 0x0DDB;

   /**
    * STRUCDB_USR_GETECLFUNCS, 0x0DDF or 3551, is one above STRUCDB_ADM_END (3550), so none of the
    * STRUCDB_USR_ values falls inside the admin START to END span.
    */
   public static final int    STRUCDB_USR_GETECLFUNCS = 0x0DDF;
   public static final int    STRUCDB_USR_GETECLFUNCPARMS = 0x0DE0;
   public static final int    STRUCDB_USR_EXEFUNC = 0x0DE1;

/***** Notifications commands **************************/
   public static final int    NOTIFY_ADM_START = 0x0DF7;
   /**
    * The NOTIFY_ADM band runs from 0x0DF7 (3575) to 0x0E0F (3599); channel commands use 3575 to
    * 3581, 0x0DFE to 0x0E00 are unassigned, and notify commands use 0x0E01 (3585) to 0x0E0A
    * (3594).
    */
   public static final int    NOTIFY_ADM_END = 0x0E0F;
   public static final int    NOTIFY_ADM_GETCHANNELS = 0x0DF7;
   public static final int    NOTIFY_ADM_GETCHANNELATTRS = 0x0DF8;
   public static final int    NOTIFY_ADM_ADDCHAN = 0x0DF9;
   public static final int    NOTIFY_ADM_UPDCHAN = 0x0DFA;
   public static final int    NOTIFY_ADM_DELCHAN = 0x0DFB;
   public static final int    NOTIFY_ADM_ADDCHANATTR = 0x0DFC;
   public static final int    NOTIFY_ADM_REMCHANATTR = 0x0DFD;
   public static final int    NOTIFY_ADM_GETNOTIFYS = 0x0E01;
   public static final int    NOTIFY_ADM_GETNOTIFYTOS = 0x0E02;
   public static final int    NOTIFY_ADM_GETNOTIFYCHANS = 0x0E03;
   public static final int    NOTIFY_ADM_ADDNOTIFY = 0x0E04;
   public static final int    NOTIFY_ADM_UPDNOTIFY = 0x0E05;
   public static final int    NOTIFY_ADM_DELNOTIFY = 0x0E06;
   public static final int    NOTIFY_ADM_ADDNOTIFYTO = 0x0E07;
   public static final int    NOTIFY_ADM_REMNOTIFYTO = 0x0E08;
   public static final int    NOTIFY_ADM_ADDNOTIFYCHAN = 0x0E09;
   public static final int    NOTIFY_ADM_REMNOTIFYCHAN = 0x0E0A;

   /**
    * NOTIFY_USR_NOTIFY at 0x0E10 (3600) is one above NOTIFY_ADM_END, so the two user notify codes
    * lie outside the admin span.
    */
   public static final int    NOTIFY_USR_NOTIFY = 0x0E10;
   public static final int    NOTIFY_USR_CHECKPENDING = 0x0E11;

/***** Aggregation Administration commands **************************/
   public static final int    AGGR_ADM_START = 0x0640;
   /**
    * This band names its upper bound ...STOP rather than ...END; it runs from 0x0640 (1600) to
    * 0x0672 (1650), and its seventeen commands fill 1600 to 1616 without gaps.
    */
   public static final int    AGGR_ADM_STOP = 0x0672;
   public static final int    AGGR_ADM_GETAGGRINDEXES = 0x0640;
   public static final int    AGGR_ADM_ADDAGGRINDEX = 0x0641;
   public static final int    AGGR_ADM_UPDAGGRINDEX = 0x0642;
   public static final int    AGGR_ADM_DELAGGRINDEX = 0x0643;
   public static final int    AGGR_ADM_GETAGGRINDEXFIELDS = 0x0644;
   public static final int    AGGR_ADM_ADDAGGRINDEXFIELD = 0x0645;
   public static final int    AGGR_ADM_DELAGGRINDEXFIELD = 0x0646;
   public static final int    AGGR_ADM_UPDAGGRINDEXFIELD = 0x0647;
   public static final int    AGGR_ADM_GETALLINDEXES = 0x0648;
   public static final int    AGGR_ADM_GETAGGRCOMPINDEXES = 0x0649;
   public static final int    AGGR_ADM_ADDAGGRCOMPINDEX = 0x064A;
   public static final int    AGGR_ADM_DELAGGRCOMPINDEX = 0x064B;
   public static final int    AGGR_ADM_GETAGGRFIELDMAPS = 0x064C;
   public static final int    AGGR_ADM_ADDAGGRFIELDMAP = 0x064D;
   public static final int    AGGR_ADM_DELAGGRFIELDMAP = 0x064E;
   public static final int    AGGR_ADM_GETINDEXFULLID = 0x064F;
   public static final int    AGGR_ADM_ENABLEINDEX = 0x0650;

/***** External Indexes Administration commands **************************/
   public static final int    EXT_ADM_START = 0x076C;
   /**
    * As in the AGGR band, the bound is named ...STOP: the band runs from 0x076C (1900) to 0x078A
    * (1930), and the eighteen admin commands fill 1900 to 1917.
    */
   public static final int    EXT_ADM_STOP = 0x078A;
   public static final int    EXT_ADM_GETEXTINDEXES = 0x076C;
   public static final int    EXT_ADM_ADDEXTINDEX = 0x076D;
   public static final int    EXT_ADM_UPDEXTINDEX = 0x076E;
   public static final int    EXT_ADM_DELEXTINDEX = 0x076F;
   public static final int    EXT_ADM_GETEXTINDEXFIELDS = 0x0770;
   public static final int    EXT_ADM_ADDEXTINDEXFIELD = 0x0771;
   public static final int    EXT_ADM_DELEXTINDEXFIELD = 0x0772;
   public static final int    EXT_ADM_UPDEXTINDEXFIELD = 0x0773;
   public static final int    EXT_ADM_GETEXTFIELDMAPS = 0x0774;
   public static final int    EXT_ADM_ADDEXTFIELDMAP = 0x0775;
   public static final int    EXT_ADM_DELEXTFIELDMAP = 0x0776;
   public static final int    EXT_ADM_GETEXTINDEXATTRS = 0x0777;
   public static final int    EXT_ADM_ADDEXTINDEXATTR = 0x0778;
   public static final int    EXT_ADM_DELEXTINDEXATTR = 0x0779;
   public static final int    EXT_ADM_ENABLEEXTINDEX = 0x077A;
   public static final int    EXT_ADM_GETEXTINDEXATTRNAMES = 0x077B;
   public static final int    EXT_ADM_GETEXTENGINEATTRNAMES = 0x077C;
   public static final int    EXT_ADM_AUTOADDINDEXFIELDS = 0x077D;

   /**
    * The other EXT_ codes start at 0x078B (1931), one above EXT_ADM_STOP, and continue to
    * EXT_AUTOMAPEXTINDEX at 0x0791 (1937).
    */
   public static final int    EXT_GETEINFO = 0x078B;
   public static final int    EXT_WEBDAV = 0x078C;
   public static final int    EXT_ELEMENTLOCATION = 0x078D;
   public static final int    EXT_CREATEELEMENT = 0x078E;
   public static final int    EXT_GETEXTPROFILES = 0x078F;
   public static final int    EXT_GETEXTPROFILEPROPS = 0x0790;  
   public static final int    EXT_AUTOMAPEXTINDEX = 0x0791;  

/***** Task Scheduler commands **************************/
   public static final int    SCHED_ADDTASK = 0x0FA0;
   /**
    * Scheduler codes run without gaps from SCHED_ADDTASK at 0x0FA0 (4000) to SCHED_DODISCOVERY at
    * 0x0FB4 (4020); the ..._CMND names and the ...TASK names are separate values, for example
    * SCHED_STOP_CMND is 0x0FA7 and SCHED_STOPTASK is 0x0FAF.
    */
   public static final int    SCHED_UPDTASK = 0x0FA1;
   public static final int    SCHED_DELTASK = 0x0FA2;
   public static final int    SCHED_GETTASK = 0x0FA3;
   public static final int    SCHED_GETTASKS = 0x0FA4;
   public static final int    SCHED_GETCOMMANDS = 0x0FA5;
   public static final int    SCHED_START_CMND = 0x0FA6;
   public static final int    SCHED_STOP_CMND  = 0x0FA7;
   public static final int    SCHED_CONTINUE_CMND = 0x0FA8;
   public static final int    SCHED_SUSPEND_CMND  = 0x0FA9;
   public static final int    SCHED_GETSTATUS_CMND = 0x0FAA;
   public static final int    SCHED_VALPARMS_CMND = 0x0FAB;
   public static final int    SCHED_FINISHED  = 0x0FAC;
   public static final int    SCHED_GETHISTORY  = 0x0FAD;
   public static final int    SCHED_NOWTASK = 0x0FAE;
   public static final int    SCHED_STOPTASK  = 0x0FAF;
   public static final int    SCHED_SUSPENDTASK  = 0x0FB0;
   public static final int    SCHED_STATUSTASK  = 0x0FB1;
   public static final int    SCHED_TASKRUN  = 0x0FB2;
   public static final int    SCHED_GETFORMATS  = 0x0FB3;
   public static final int    SCHED_DODISCOVERY  = 0x0FB4;

   public static final int    MIG_SCHED_START = 0x1004;       //   MIGRATION SERVER
   /**
    * The scheduled job codes begin at 0x1004 (4100) and run without gaps to 0x100C (4108), leaving
    * 0x0FB5 to 0x1003 unassigned between them and the scheduler commands.
    */
   public static final int    MIG_SCHED_STOP = 0x1005;
   public static final int    CACHE_SCHED_START = 0x1006;     //   Cache Server
   /**
    * DATA_SCHED_EMPTYRB, 0x1007, is a different number from NATIVE_EMPTYRECYCLEBIN, 0x03EE, in the
    * native authorization band.
    */
   public static final int    DATA_SCHED_EMPTYRB = 0x1007;    //   Empty recycle bin (EDM)
   public static final int    DATA_SCHED_TRDUMP = 0x1008;     //   Dump stack traces for All servers
   public static final int    COMM_SCHED_TRDUMP = 0x1009;     //   Dump stack traces for Comm Server
   public static final int    ARCHIVE_SCHED_TRDUMP = 0x100A;  //   Dump stack traces for Archive server
   /**
    * These two are distinct from NATIVE_IDXBACKUP (0x03EF) and NATIVE_IDXBACKUP_STOP (0x03F0), so
    * each start or stop action can arrive under either of two numbers depending on which name the
    * sender used.
    */
   public static final int    IDXBACKUP_SCHED_START = 0x100B; //   Start index backup
   public static final int    IDXBACKUP_SCHED_STOP = 0x100C;  //   Stop index backup

/*****************AGENT SYS INTERNAL SPECIFIC MESSAGE COMMANDS *****************/
   public static final String  NATIVEAUTH_INFO = "info";
   /**
    * From here the sub-commands are Strings, not ints, and compare through String.equals;
    * NATIVEAUTH_INFO and NATIVEPOSTPROC_INFO at the end both hold the text "info", so equals on
    * that text returns true for either name.
    */
   public static final String  NATIVEAUTH_USERS = "users";               // get users list
   public static final String  NATIVEAUTH_GETUSER = "getuser";            // get info for one user
   /**
    * The text can differ from the constant name, as here where USERATTRS holds "usersattrs";
    * String.equals is exact in case and characters, so text typed by hand from the name would not
    * match.
    */
   public static final String  NATIVEAUTH_USERATTRS = "usersattrs";         // get user attributes
   public static final String  NATIVEAUTH_ADDUSER = "adduser";
   public static final String  NATIVEAUTH_UPDUSER = "upduser";
   public static final String  NATIVEAUTH_DELUSER = "deluser";
   public static final String  NATIVEAUTH_ADDUSERATTR = "adduserattr";
   public static final String  NATIVEAUTH_DELUSERATTR = "deluserattr";
   public static final String  NATIVEAUTH_GROUPS = "groups";              // get groups list
   public static final String  NATIVEAUTH_ADDGROUP = "addgroup";
   public static final String  NATIVEAUTH_UPDGROUP = "updgroup";
   public static final String  NATIVEAUTH_DELGROUP = "delgroup";
   public static final String  NATIVEAUTH_ADDGROUPATTR = "addgroupattr";
   public static final String  NATIVEAUTH_DELGROUPATTR = "delgroupattr";
   public static final String  NATIVEAUTH_GROUPATTRS = "groupattrs";      // get group attributes
   public static final String  NATIVEAUTH_USERMEMBERS = "usermembers";    //  get user's memberships
   public static final String  NATIVEAUTH_GROUPMEMBERS = "groupmembers";  // get group's users
   /**
    * This pair shortens group to "grp" in its text, as NATIVEAUTH_SCLASSGROUPS does with
    * "sclassgrps", while the group commands above spell "group" out in full.
    */
   public static final String  NATIVEAUTH_ADDUSERGROUP = "addusergrp";
   public static final String  NATIVEAUTH_DELUSERGROUP = "delusergrp";
   public static final String  NATIVEAUTH_SCLASSES = "sclasses";
   public static final String  NATIVEAUTH_SCLASSESFORPRIV  = "sclassesforpriv";   // get security classes by priv flag
   public static final String  NATIVEAUTH_SCLASSGROUPS = "sclassgrps";
   public static final String  NATIVEAUTH_SCLASSPRIVS = "sclassprivs";
   public static final String  NATIVEAUTH_ADDSCLASSPRIV = "addsclasspriv";
   public static final String  NATIVEAUTH_DELSCLASSPRIV = "delsclasspriv";
   public static final String  NATIVEAUTH_ADDSCLASS = "addsclass";
   public static final String  NATIVEAUTH_UPDSCLASS = "updsclass";
   public static final String  NATIVEAUTH_DELSCLASS = "delsclass";
   public static final String  NATIVEAUTH_PROFILES = "profiles";
   /**
    * DATA_DEFSCHANGED, the int code 0x00D6 among the data details commands, is a separate constant
    * of a different type; an int and this String cannot be compared with each other directly.
    */
   public static final String  NATIVEAUTH_DEFSCHANGED = "defschanged";  //  DATA: Get change id for the recently changed auth class
   /**
    * Every other NATIVEAUTH_ text is lowercase letters only; this one alone contains an
    * underscore.
    */
   public static final String  NATIVEAUTH_USR_UPDPSWD = "usr_updpswd";

/***************** Authorization privilege names *****************/
   public static final String	AUTH_ADMINALL = "ADMIN_*";
   /**
    * Each privilege family has a form ending in "*" and an "_ANY" form next to its specific
    * privileges, and each string is upper case with an underscore after the family word, for
    * example "ADMIN_VIEW".
    */
   public static final String	AUTH_ADMINANY = "ADMIN_ANY";
   public static final String	AUTH_ADMINVIEW = "ADMIN_VIEW";
   public static final String	AUTH_ADMINGRANT = "ADMIN_GRANT";
   public static final String	AUTH_ADMINCREATE = "ADMIN_CREATE";
   public static final String	AUTH_ADMINUPDATE =  "ADMIN_UPDATE";
   public static final String	AUTH_ADMINDELETE = "ADMIN_DELETE";
   public static final String   AUTH_ADMINREVISE = "ADMIN_REVISE";
   /**
    * The USER_ set repeats every ADMIN_ suffix and adds USER_INDEX and USER_INSERT, which have no
    * ADMIN_ counterpart.
    */
   public static final String	AUTH_USERALL = "USER_*";
   public static final String	AUTH_USERANY = "USER_ANY";
   public static final String	AUTH_USERVIEW = "USER_VIEW";
   public static final String	AUTH_USERCREATE = "USER_CREATE";
   public static final String	AUTH_USERINDEX = "USER_INDEX";
   public static final String	AUTH_USERINSERT = "USER_INSERT";
   public static final String	AUTH_USERDELETE = "USER_DELETE";
   public static final String	AUTH_USERUPDATE =  "USER_UPDATE";
   public static final String	AUTH_USERREVISE =  "USER_REVISE";
   public static final String	AUTH_USERGRANT = "USER_GRANT";
     // WF User Auth
   public static final String	AUTH_WFUSERVIEW = "WFUSER_VIEW";
   /**
    * WFUSER_ has its own verbs, SUSPEND and TERMINATE, and no DELETE, GRANT or REVISE entry; its
    * "*" and ANY forms come last instead of first.
    */
   public static final String	AUTH_WFUSERCREATE = "WFUSER_CREATE";
   public static final String	AUTH_WFUSERSUSPEND = "WFUSER_SUSPEND";
   public static final String	AUTH_WFUSERUPDATE =  "WFUSER_UPDATE";
   public static final String	AUTH_WFUSERTERMINATE = "WFUSER_TERMINATE";
   public static final String	AUTH_WFUSERALL = "WFUSER_*";
   public static final String	AUTH_WFUSERANY = "WFUSER_ANY";


/************* SQL Commands ******************************************/
   public static final int  PLAINSQL_SELECT = 2000;      /** Run select query and return the table */
   /**
    * PLAINSQL_ codes are written in decimal, unlike most codes here; 2000 to 2003 are 0x07D0 to
    * 0x07D3, the same numbers as PROCESS_PROCCMD, PROCESS_ADM_GETPROPS, PROCESS_ADM_GETPROCCLASSES
    * and PROCESS_ADM_GETPROCS.
    */
   public static final int  PLAINSQL_UPDATE = 2001;      /** Run update query */
   public static final int  PLAINSQL_UPDATES = 2002;    /** Run multiple update queries */
   public static final int  PLAINSQL_DBINFO = 2003;	   /** Get engine / database info */

/************* EDM notify flags ******************************************/
   public static final String   NOTIFY_MASTERENGINE = "MASTER_ENGINE";
   /**
    * These two are Strings despite sharing the NOTIFY_ prefix with the int notification codes, so
    * they compare through String.equals and never against NOTIFY_ADM_ or NOTIFY_USR_ values.
    */
   public static final String   NOTIFY_MASTERINDEX = "MASTER_INDEX";
   /**
    * NATIVE_FORWARDPOSTPROC is decimal 3000, or 0x0BB8, a value no other int constant here holds;
    * it falls between the ADMSUBPROCI codes ending at 0x08E1 and the STRUCDB band starting at
    * 0x0DAC.
    */
   public static final int NATIVE_FORWARDPOSTPROC = 3000;
   /**
    * The NATIVEPOSTPROC_ prefix belongs only to the field name; the text itself is identical to
    * that of NATIVEAUTH_INFO.
    */
   public static final String	NATIVEPOSTPROC_INFO = "info";

}
