#!/usr/bin/env bash
# media: an S3-compatible server for the tests of the AWS S3 and IBM S3 archive media: S3Proxy (Maven
# Central, org.gaul:s3proxy) with its file-system store, on 127.0.0.1:4568, storing to
# /var/lib/asys-media/s3, with the buckets asys-aws and asys-ibm (access key asysmedia, secret
# asysmedia-secret). Idempotent.
set -euo pipefail
DIR=/var/lib/asys-media
APP=/opt/asys-media/s3proxy
VERSION=4.1.0

up() { (exec 3<>/dev/tcp/127.0.0.1/4568) 2>/dev/null; }

if [ ! -e "$APP/lib/s3proxy-$VERSION.jar" ] || [ ! -e "$APP/lib/jackson-annotations-2.21.jar" ]; then
  mkdir -p "$APP"
  cat > "$APP/pom.xml" <<POM
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>local.asys</groupId><artifactId>s3proxy-run</artifactId><version>1</version>
  <dependencies>
    <dependency><groupId>org.gaul</groupId><artifactId>s3proxy</artifactId><version>$VERSION</version></dependency>
    <!-- its JSON library 3 needs the annotations of 2.20 or later; the nearest-wins rule picks 2.18 -->
    <dependency><groupId>com.fasterxml.jackson.core</groupId><artifactId>jackson-annotations</artifactId><version>2.21</version></dependency>
  </dependencies>
</project>
POM
  (cd "$APP" && rm -rf lib && mvn -B -q dependency:copy-dependencies -DoutputDirectory=lib)
fi

mkdir -p "$DIR/s3/asys-aws" "$DIR/s3/asys-ibm"
cat > "$APP/s3proxy.conf" <<CONF
s3proxy.endpoint=http://127.0.0.1:4568
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=asysmedia
s3proxy.credential=asysmedia-secret
jclouds.provider=filesystem
jclouds.filesystem.basedir=$DIR/s3
CONF

if ! up; then
  setsid nohup java -cp "$APP/lib/*" org.gaul.s3proxy.Main --properties "$APP/s3proxy.conf" \
    >"$DIR/s3proxy.log" 2>&1 < /dev/null &
  for i in $(seq 1 60); do up && break; sleep 1; done
fi
up || { tail -50 "$DIR/s3proxy.log"; exit 1; }
echo "media: S3 server on http://127.0.0.1:4568/"
