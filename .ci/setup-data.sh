#!/usr/bin/env bash
# The DATA agent's database: (re)creates database asys on 127.0.0.1:5432 (user postgres) and
# loads conf/schema/*.sql in name order. Run by .ci/run after PostgreSQL is up.
set -euo pipefail
cd "$(dirname "$0")/.."

DB="${ASYS_DB:-asys}"
PSQL=(psql -h 127.0.0.1 -p 5432 -U postgres -v ON_ERROR_STOP=1 -q)

for i in $(seq 1 30); do
  pg_isready -q -h 127.0.0.1 -p 5432 && break
  sleep 1
done

"${PSQL[@]}" -d postgres -c "drop database if exists \"$DB\" with (force)"
"${PSQL[@]}" -d postgres -c "create database \"$DB\""
for f in conf/schema/*.sql; do
  [ -e "$f" ] || continue
  echo "loading $f into $DB"
  "${PSQL[@]}" -d "$DB" -f "$f"
done
