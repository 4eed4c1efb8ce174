#!/usr/bin/env bash
# Sets up the receiver's web service (ws.ReceiverWebService) on a receiver home whose daemon is
# running (RUN_MODE=receiver bin/tfa_start.sh <dir>/tfa_home). util.WriteSSLReceiverConfig (a
# component other than receiver or tomcat) writes the admin password, encrypted, as r.key in
# receiver/internal/rconfig.properties; tomcat/r.properties (the servlet's
# ${catalina.base}/r.properties) takes it, the collector name the service searches as (r.cname),
# the receiver (r.host, r.port), its repository (r.tfa_base) and the home (r.tfa_home); that
# collector is registered with the receiver with the same key. bin/setup_home.sh made the trust
# store tomcat/internal/.tomcat_keystore.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
H=${1:?usage: setup_rweb.sh <dir>/tfa_home <admin password>}
PW=${2:?usage: setup_rweb.sh <dir>/tfa_home <admin password>}
CP="$H/jlib/RATFA.jar:$(cat "$top/target/classpath.txt")"
rconfig="$H/receiver/internal/rconfig.properties"
java -cp "$CP" oracle.rat.tfa.util.WriteSSLReceiverConfig "$H" "$PW" rweb >/dev/null
key=$(sed -n 's/^r\.key=//p' "$rconfig" | tr -d '\\')
repo=$(sed -n 's/^r\.repository=//p' "$rconfig")
[ "$repo" != NONE ] || repo="$H/repository"
printf 'r.key=%s\nr.cname=rweb\nr.host=127.0.0.1\nr.port=%s\nr.tfa_base=%s\nr.tfa_home=%s\n' \
  "$key" "$(cat "$H/receiver/internal/rport.txt")" "$repo" "$H" > "$H/tomcat/r.properties"
java -cp "$CP" oracle.rat.tfa.CommandLine -tfaHome "$H" -port "$(cat "$H/internal/port.txt")" \
  "$(hostname):addcollectornode:x~node=rweb~group=rweb~hostkey=$key"
