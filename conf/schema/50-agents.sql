-- agents part (migration): nativeCmdBatchMigrate.handleGetMigrationItems reads the content's
-- checksum as column 13 of the migration candidates, and asysAgentMigReader sends it on with each
-- copy; 20-native.sql's sp_asysGetMigrationObjects selects 12 columns. Until the native part adds
-- the column there, this takes its place (loaded after 20-native.sql).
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
