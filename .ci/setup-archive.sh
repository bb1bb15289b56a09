#!/usr/bin/env bash
# archive: a WebDAV server for the tests of the DAV and WebDAV batch archive media: Debian's nginx
# with its DAV modules, on 127.0.0.1:8098, storing to /var/lib/asys-archive/dav. Idempotent.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
DIR=/var/lib/asys-archive
MOD=/usr/lib/nginx/modules/ngx_http_dav_ext_module.so

if ! command -v nginx >/dev/null || [ ! -e "$MOD" ]; then
  # the package scripts would start nginx's default site on every address: keep them from starting it
  made_policy=0
  if [ ! -e /usr/sbin/policy-rc.d ]; then
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d; chmod 755 /usr/sbin/policy-rc.d; made_policy=1
  fi
  apt-get update -q >/dev/null
  apt-get install -y -q --no-install-recommends nginx libnginx-mod-http-dav-ext >/dev/null
  if [ "$made_policy" = 1 ]; then rm -f /usr/sbin/policy-rc.d; fi
fi

mkdir -p "$DIR/dav" "$DIR/tmp"
chown www-data:www-data "$DIR/dav" "$DIR/tmp"
cat > "$DIR/nginx.conf" <<CONF
load_module $MOD;
user www-data;
worker_processes 2;
pid $DIR/nginx.pid;
error_log $DIR/error.log;
events { worker_connections 256; }
http {
  access_log off;
  client_body_temp_path $DIR/tmp/body;
  proxy_temp_path $DIR/tmp/proxy;
  fastcgi_temp_path $DIR/tmp/fastcgi;
  uwsgi_temp_path $DIR/tmp/uwsgi;
  scgi_temp_path $DIR/tmp/scgi;
  client_max_body_size 0;
  server {
    listen 127.0.0.1:8098;
    root $DIR/dav;
    location / {
      # MKCOL takes a collection's path with or without the closing '/'
      if (\$request_method = MKCOL) { rewrite ^(.*[^/])\$ \$1/ break; }
      dav_methods PUT DELETE MKCOL COPY MOVE;
      dav_ext_methods PROPFIND OPTIONS;
      create_full_put_path on;
      dav_access user:rw group:rw all:r;
    }
  }
}
CONF

if [ -s "$DIR/nginx.pid" ] && kill -0 "$(cat "$DIR/nginx.pid")" 2>/dev/null; then
  nginx -c "$DIR/nginx.conf" -s reload
else
  nginx -c "$DIR/nginx.conf"
fi
echo "archive: WebDAV server on http://127.0.0.1:8098/"
