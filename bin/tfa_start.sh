#!/usr/bin/env bash
# Starts the daemon on the home <dir>/tfa_home, laying it out first with bin/setup_home.sh.
# Needs the build (mvn -B -ntp verify). The daemon's output goes to <home>/log/.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
H=${1:?usage: tfa_start.sh <dir>/tfa_home}
"$top/bin/setup_home.sh" "$H"
# the daemon trusts its client store, where setupmos imports the support portal's certificate
nohup java -Djavax.net.ssl.trustStore="$H/client.jks" -cp "$H/jlib/RATFA.jar:$(cat "$top/target/classpath.txt")" oracle.rat.tfa.TFAMain "$H" >/dev/null 2>&1 &
echo "TFAMain started (pid $!) on $H"
