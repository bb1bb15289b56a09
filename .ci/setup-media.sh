#!/usr/bin/env bash
# media: an S3-compatible server for the tests of the AWS S3 and IBM S3 archive media: s3rver (npm)
# on 127.0.0.1:4568, storing to /var/lib/asys-media/s3, with the buckets asys-aws and asys-ibm
# (access key and secret S3RVER). Idempotent.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
DIR=/var/lib/asys-media
APP=/opt/asys-media

if ! command -v npm >/dev/null; then
  apt-get update -q >/dev/null
  apt-get install -y -q --no-install-recommends nodejs npm >/dev/null
fi
if [ ! -x "$APP/node_modules/.bin/s3rver" ]; then
  mkdir -p "$APP"
  (cd "$APP" && npm install --no-audit --no-fund --silent s3rver@3.7.1)
fi

mkdir -p "$DIR/s3"
if ! (exec 3<>/dev/tcp/127.0.0.1/4568) 2>/dev/null; then
  setsid nohup "$APP/node_modules/.bin/s3rver" -d "$DIR/s3" -a 127.0.0.1 -p 4568 -s --no-vhost-buckets \
    --configure-bucket asys-aws --configure-bucket asys-ibm >"$DIR/s3rver.log" 2>&1 < /dev/null &
  for i in $(seq 1 30); do (exec 3<>/dev/tcp/127.0.0.1/4568) 2>/dev/null && break; sleep 1; done
fi
(exec 3<>/dev/tcp/127.0.0.1/4568) 2>/dev/null || { cat "$DIR/s3rver.log"; exit 1; }
echo "media: S3 server on http://127.0.0.1:4568/"
