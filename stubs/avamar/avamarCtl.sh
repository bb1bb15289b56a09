#!/bin/bash
# Stand-in for the backup grid's command line that asysAgentArMediaAvamar runs as CMDSHELL (a vendor
# program and device no registry serves). It keeps each backup label as a folder under the host's
# location (HOSTLOCLIST): <hostLoc>/<host>/<label>/, with the label's retention (days) in .retention.
#   avamarCtl.sh <hostLoc> /<host> create <days> <dir> <label> <errfile>     back up the files of <dir>
#   avamarCtl.sh <hostLoc> /<host> extract <path> <dir> <label> <errfile>    restore a file, or the whole
#                                                                             label when <path> is its folder
#   avamarCtl.sh <hostLoc> /<host> search <path> <label> <errfile>           "<5538> ..., N BYTES"
#   avamarCtl.sh <hostLoc> /<host> delete <label> <errfile>                  refused while under retention
#   avamarCtl.sh <hostLoc> /<host> status <errfile>                          "CLIENT AGENT IS RUNNING"
# The last line of the output is "EXIT CODE 0: SUCCESS" or "EXIT CODE n: <reason>".
# A host takes one call at a time: a call while another runs on it fails with "client agent busy".
# A number in <hostLoc>/.delay makes each call last that many seconds (to see a host busy).
loc="$1"; host="${2#/}"; cmd="$3"; shift 3
store="$loc/$host"
fail() { echo "EXIT CODE $1: $2"; exit 0; }
[ -d "$loc" ] || fail 2 "host location $loc not found"
mkdir -p "$store" || fail 2 "can't use $store"
mkdir "$store/.session" 2>/dev/null || fail 7 "client agent busy on $host"
trap 'rmdir "$store/.session"' EXIT
[ -s "$loc/.delay" ] && sleep "$(cat "$loc/.delay")"
case "$cmd" in
create)
	days="$1"; dir="$2"; label="$3"
	[ -d "$dir" ] || fail 3 "no folder $dir"
	mkdir -p "$store/$label" && cp -p "$dir"/* "$store/$label"/ || fail 4 "backup of $dir failed"
	echo "$(( $(date +%s) + days * 86400 ))" > "$store/$label/.retention"
	echo "backup $label: $(ls "$store/$label" | wc -l) files"
	;;
extract)
	path="$1"; dir="$2"; label="$3"
	[ -d "$store/$label" ] || fail 5 "no backup $label"
	mkdir -p "$dir" || fail 4 "can't make $dir"
	if [ "$(basename "$path")" = "$label" ]; then
		cp -p "$store/$label"/* "$dir"/ || fail 4 "restore of $label failed"
	else
		[ -f "$store/$label/$(basename "$path")" ] || fail 5 "no file $path in $label"
		cp -p "$store/$label/$(basename "$path")" "$dir"/ || fail 4 "restore of $path failed"
	fi
	echo "restored $path"
	;;
search)
	path="$1"; label="$2"; f="$store/$label/$(basename "$path")"
	[ -f "$f" ] || fail 5 "no file $path in $label"
	echo "<5538> $path, $(stat -c %s "$f") BYTES"
	;;
delete)
	label="$1"
	[ -d "$store/$label" ] || fail 5 "no backup $label"
	[ "$(cat "$store/$label/.retention" 2>/dev/null || echo 0)" -le "$(date +%s)" ] || fail 6 "$label is under retention"
	rm -rf "${store:?}/$label" || fail 4 "delete of $label failed"
	echo "deleted $label"
	;;
status)
	echo "CLIENT AGENT IS RUNNING on $host"
	;;
*)
	fail 1 "unknown command $cmd"
	;;
esac
echo "EXIT CODE 0: SUCCESS"
