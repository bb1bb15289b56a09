#!/usr/bin/env bash
# Servers for the DATA agent's other engines, all on 127.0.0.1
#   LDAP  slapd        ldap://127.0.0.1:389   dc=asys,dc=test (admin cn=admin,dc=asys,dc=test / adminpw), data src/test/resources/engines/ldap.ldif
#   SMTP  aiosmtpd     127.0.0.1:25           every mail lands in the maildir /var/lib/asys-engines/maildir
#   HTTP  apache2 DAV  http://127.0.0.1:8088/dav/  (folder /var/lib/asys-engines/dav); DASL SEARCH goes to
#         the stand-in stubs/src/main/java/dasl/DaslSearchServer.java on 127.0.0.1:8089 over the same folder
set -euo pipefail
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive
ROOT=/var/lib/asys-engines
mkdir -p $ROOT

need=""
command -v slapd >/dev/null || [ -x /usr/sbin/slapd ] || need="$need slapd ldap-utils"
command -v ldapadd >/dev/null || need="$need ldap-utils"
/usr/bin/python3 -c 'import aiosmtpd' 2>/dev/null || need="$need python3-aiosmtpd"
[ -x /usr/sbin/apache2 ] || need="$need apache2"
if [ -n "$need" ]; then
  # no package may start its own service (slapd or apache2 on all interfaces)
  printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d; chmod +x /usr/sbin/policy-rc.d
  echo "slapd slapd/no_configuration boolean true" | debconf-set-selections
  apt-get update -qq
  apt-get install -y -qq $need >/dev/null
  rm -f /usr/sbin/policy-rc.d
fi

up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
wait_up() { for i in $(seq 1 30); do up $1 && return 0; sleep 0.5; done; echo "port $1 not up" >&2; return 1; }

# ---- LDAP
if ! up 389; then
  mkdir -p $ROOT/ldap/db
  cat > $ROOT/ldap/slapd.conf <<CONF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
pidfile $ROOT/ldap/slapd.pid
modulepath /usr/lib/ldap
moduleload back_mdb
database mdb
suffix "dc=asys,dc=test"
rootdn "cn=admin,dc=asys,dc=test"
rootpw adminpw
directory $ROOT/ldap/db
access to attrs=userPassword by anonymous auth by self write by * none
access to * by * read
CONF
  /usr/sbin/slapd -f $ROOT/ldap/slapd.conf -h "ldap://127.0.0.1:389/"
  wait_up 389
fi
if ! ldapsearch -x -H ldap://127.0.0.1:389 -b dc=asys,dc=test -s base >/dev/null 2>&1; then
  ldapadd -x -c -H ldap://127.0.0.1:389 -D cn=admin,dc=asys,dc=test -w adminpw -f src/test/resources/engines/ldap.ldif >/dev/null
fi

# ---- SMTP sink
mkdir -p $ROOT/maildir/tmp $ROOT/maildir/new $ROOT/maildir/cur
if ! up 25; then
  setsid nohup /usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:25 -c aiosmtpd.handlers.Mailbox $ROOT/maildir \
    > $ROOT/smtp.log 2>&1 < /dev/null &
  wait_up 25
fi

# ---- WebDAV (apache2) + DASL SEARCH stand-in
mkdir -p $ROOT/dav $ROOT/davlock $ROOT/apache
chown -R www-data:www-data $ROOT/dav $ROOT/davlock
if ! up 8089; then
  setsid nohup java stubs/src/main/java/dasl/DaslSearchServer.java 8089 $ROOT/dav /dav \
    > $ROOT/dasl.log 2>&1 < /dev/null &
fi
if ! up 8088; then
  M=/usr/lib/apache2/modules
  cat > $ROOT/apache/httpd.conf <<CONF
ServerRoot /etc/apache2
ServerName 127.0.0.1
Listen 127.0.0.1:8088
PidFile $ROOT/apache/httpd.pid
DefaultRuntimeDir $ROOT/apache
ErrorLog $ROOT/apache/error.log
User www-data
Group www-data
LoadModule mpm_event_module $M/mod_mpm_event.so
LoadModule authz_core_module $M/mod_authz_core.so
LoadModule alias_module $M/mod_alias.so
LoadModule mime_module $M/mod_mime.so
LoadModule dav_module $M/mod_dav.so
LoadModule dav_fs_module $M/mod_dav_fs.so
LoadModule rewrite_module $M/mod_rewrite.so
LoadModule proxy_module $M/mod_proxy.so
LoadModule proxy_http_module $M/mod_proxy_http.so
TypesConfig /etc/mime.types
DavLockDB $ROOT/davlock/DavLock
Alias /dav $ROOT/dav
<Directory $ROOT/dav>
  Dav On
  Require all granted
  RewriteEngine On
  RewriteCond %{REQUEST_METHOD} =SEARCH
  RewriteRule .* http://127.0.0.1:8089%{REQUEST_URI} [P]
</Directory>
CONF
  /usr/sbin/apache2 -f $ROOT/apache/httpd.conf -k start
  wait_up 8088
fi
wait_up 8089
