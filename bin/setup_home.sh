#!/usr/bin/env bash
# Lays out a daemon home in <dir> (its path must contain "/tfa_home") from the shipped tfa_home/:
# the resource files, tfa_setup.txt naming this user as DAEMON_OWNER, the directories the daemon
# writes to, server.jks and client.jks made with keytool and a password of its own, and
# internal/ssl.properties written by the project's own util.WriteSSLConfig.
# Needs the build (mvn -B -ntp verify). CRS_HOME=<dir> in the environment names a clusterware home,
# a copy of the stand-in stubs/crs_home. RUN_MODE=receiver in the environment makes a receiver home,
# with receiver/receiver.jks and receiver/internal/r.ssl.properties (util.WriteSSLReceiverConfig).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
H=${1:?usage: setup_home.sh <dir>/tfa_home}
CP="$top/target/classes:$(cat "$top/target/classpath.txt")"
mkdir -p "$H"
# a home laid out before keeps its files (settings the daemon wrote, ports): only missing ones are copied
cp -rn "$top/tfa_home/." "$H/"
mkdir -p -m 700 "$H/internal/.root"
# the client (CommandLine) logs beside the home, one directory per user
mkdir -p "$(dirname "$H")/diag/tfa/tfactl/user_$(id -un)"
mkdir -p "$H/internal" "$H/log" "$H/output/inventory" "$H/database/BERKELEY_JE_DB" "$H/input" "$H/tmp" "$H/browser" "$H/ext/tnt/conf"
# tfa_directories.txt lists the diagnostic destinations found at install; a new home has none.
touch "$H/tfa_directories.txt"
# the program, where the client looks for the home of its users (two levels above its jar)
mkdir -p "$H/jlib"
jar cf "$H/jlib/RATFA.jar" -C "$top/target/classes" .
if [ ! -f "$H/tfa_setup.txt" ]; then
  printf 'DAEMON_OWNER=%s\nINSTALL_TYPE=TYPICAL\nNODE_TYPE=TYPICAL\nRUN_MODE=%s\n' "$(id -un)" "${RUN_MODE:-collector}" > "$H/tfa_setup.txt"
fi
# CRS_HOME=<dir> in the environment: a copy of the clusterware stand-in stubs/crs_home at <dir>,
# its owner the daemon owner, named in tfa_setup.txt
if [ -n "${CRS_HOME:-}" ] && ! grep -q '^CRS_HOME=' "$H/tfa_setup.txt"; then
  [ -d "$CRS_HOME" ] || cp -r "$top/stubs/crs_home" "$CRS_HOME"
  sed -i "s/^ORACLE_OWNER=.*/ORACLE_OWNER=$(id -un)/" "$CRS_HOME/crs/install/crsconfig_params"
  echo "CRS_HOME=$CRS_HOME" >> "$H/tfa_setup.txt"
fi
# the JDK of the tools the daemon starts (SRUpload's certificate import), named in tfa_setup.txt
if ! grep -q '^JAVA_HOME=' "$H/tfa_setup.txt"; then
  echo "JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")" >> "$H/tfa_setup.txt"
fi
# a password of its own; a JKS store <file> with one key pair <alias>, "CN=<name>", under $PW
newpw() { head -c 24 /dev/urandom | base64 | tr -dc 'A-Za-z0-9' | head -c 20; }
genkey() {
  keytool -genkeypair -storetype JKS -keystore "$1" -storepass "$PW" -keypass "$PW" \
    -alias "$2" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 -dname "CN=$3" 2>/dev/null
}
if [ ! -f "$H/server.jks" ]; then
  PW=$(newpw)
  for side in server client; do
    genkey "$H/$side.jks" "tfa_$side" "tfa-$side"
    keytool -exportcert -keystore "$H/$side.jks" -storepass "$PW" -alias "tfa_$side" -file "$H/tmp/$side.cer" 2>/dev/null
  done
  keytool -importcert -noprompt -storetype JKS -keystore "$H/client.jks" -storepass "$PW" -alias tfa_server_pub -file "$H/tmp/server.cer" 2>/dev/null
  keytool -importcert -noprompt -storetype JKS -keystore "$H/server.jks" -storepass "$PW" -alias tfa_client_pub -file "$H/tmp/client.cer" 2>/dev/null
  rm -f "$H/ssl.properties" "$H/internal/ssl.properties"
  java -cp "$CP" oracle.rat.tfa.util.WriteSSLConfig "$H" "$PW" 1 >/dev/null
fi
# a receiver listens with its own store, receiver/receiver.jks; r.ssl.properties holds its password
if grep -q '^RUN_MODE=receiver' "$H/tfa_setup.txt" && [ ! -f "$H/receiver/receiver.jks" ]; then
  PW=$(newpw)
  genkey "$H/receiver/receiver.jks" tfa_receiver tfa-receiver
  rm -f "$H/receiver/internal/r.ssl.properties"
  java -cp "$CP" oracle.rat.tfa.util.WriteSSLReceiverConfig "$H" "$PW" receiver >/dev/null
  # its web service (ReceiverWebService, bin/setup_rweb.sh) trusts the receiver's certificate:
  # tomcat/internal/.tomcat_keystore, its password in .tomcat_keystore_pass (WriteSSLReceiverConfig)
  keytool -exportcert -keystore "$H/receiver/receiver.jks" -storepass "$PW" -alias tfa_receiver -file "$H/tmp/receiver.cer" 2>/dev/null
  PW=$(newpw)
  mkdir -p "$H/tomcat/internal"
  keytool -importcert -noprompt -storetype JKS -keystore "$H/tomcat/internal/.tomcat_keystore" -storepass "$PW" -alias tfa_receiver_pub -file "$H/tmp/receiver.cer" 2>/dev/null
  java -cp "$CP" oracle.rat.tfa.util.WriteSSLReceiverConfig "$H" "$PW" tomcat >/dev/null
fi
