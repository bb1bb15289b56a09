#!/usr/bin/env bash
# The tablespace ASYSINDEX that the generated user index tables of the native engine
# (nativeCmdAdmIndex.buildTableCreate, and the auth manager's attribute indexes of
# asysOpenIndexUG.buildTableCreate) are created in. Its tables and procedures are in
# conf/schema/20-native.sql, which .ci/setup-data.sh loads into database asys.
set -euo pipefail
PSQL="psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -qtA"
if [ "$($PSQL -d postgres -c "select count(*) from pg_tablespace where spcname='asysindex'")" = "0" ]; then
  DIR=/var/lib/postgresql/asysindex
  mkdir -p "$DIR"
  chown postgres:postgres "$DIR"
  chmod 700 "$DIR"
  $PSQL -d postgres -c "create tablespace asysindex location '$DIR'"
fi
