#!/usr/bin/env bash
# Two nodes of one cluster on this machine (as root): each daemon in a network namespace of its own
# (named as the node), joined by one veth pair (10.212.12.1 and .2), with its own UTS namespace
# (`hostname` is the node name) and a hosts file naming both nodes bind-mounted over /etc/hosts.
# Each node has its home <dir>/<node>/tfa_home laid out by setup_home.sh on the clusterware
# stand-in <dir>/<node>/crs, whose `nodes` lists both nodes; the second home takes the first one's
# server.jks, client.jks and internal/ssl.properties. Both listen on the same SSL port (the first
# of usableports.txt). Node 2 starts first, then node 1, whose AddNodesThread adds node 2 on its
# first pass. Needs the build (mvn -B -ntp verify).
#   two_nodes.sh start <dir> [<node1> <node2>]   (default names tfanode1 tfanode2)
#   two_nodes.sh stop <dir>     ends the daemons and deletes the namespaces and link it made
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
usage="usage: two_nodes.sh start|stop <dir> [<node1> <node2>]"
cmd=${1:?$usage}
D=$(mkdir -p "${2:?$usage}" && cd "$2" && pwd)

stop() {
  [ -f "$D/made" ] || return 0
  tac "$D/made" | while read -r kind what; do
    case $kind in
      pid) kill "$what" 2>/dev/null && while kill -0 "$what" 2>/dev/null; do sleep 0.2; done || true ;;
      netns) ip netns del "$what" 2>/dev/null || true ;;
    esac
  done
  rm -f "$D/made"
}

# <node> up when its SSL port answers, within 60 s
wait_port() {
  for _ in $(seq 120); do
    [ -f "$D/$1/tfa_home/internal/port.txt" ] &&
      ip netns exec "$1" bash -c "echo >/dev/tcp/127.0.0.1/$(cat "$D/$1/tfa_home/internal/port.txt")" 2>/dev/null && return 0
    sleep 0.5
  done
  echo "$1 did not start, see $D/$1/tfa_home/log" >&2
  return 1
}

if [ "$cmd" = stop ]; then
  stop
  exit 0
fi
[ "$cmd" = start ] || { echo "$usage" >&2; exit 1; }
[ ! -f "$D/made" ] || { echo "the pair of $D is running; stop it first" >&2; exit 1; }
if [ -f "$D/nodes" ]; then
  read -r N1 N2 < "$D/nodes"
else
  N1=${3:-tfanode1} N2=${4:-tfanode2}
  echo "$N1 $N2" > "$D/nodes"
fi
trap 'stop' ERR

printf '127.0.0.1 localhost\n10.212.12.1 %s\n10.212.12.2 %s\n' "$N1" "$N2" > "$D/hosts"
for n in "$N1" "$N2"; do
  H=$D/$n/tfa_home
  if [ "$n" = "$N2" ] && [ ! -f "$H/server.jks" ]; then
    mkdir -p "$H/internal"
    cp "$D/$N1/tfa_home/server.jks" "$D/$N1/tfa_home/client.jks" "$H/"
    cp "$D/$N1/tfa_home/internal/ssl.properties" "$H/internal/"
  fi
  CRS_HOME=$D/$n/crs "$top/bin/setup_home.sh" "$H"
  printf '%s\n%s\n' "$N1" "$N2" > "$D/$n/crs/nodes"
done

i=1
for n in "$N1" "$N2"; do
  ip netns add "$n"
  echo "netns $n" >> "$D/made"
  ip -n "$n" link set lo up
done
ip link add eth1 netns "$N1" type veth peer name eth1 netns "$N2"
for n in "$N1" "$N2"; do
  ip -n "$n" addr add "10.212.12.$i/24" dev eth1
  ip -n "$n" link set eth1 up
  i=$((i + 1))
done

for n in "$N2" "$N1"; do
  H=$D/$n/tfa_home
  nohup ip netns exec "$n" unshare --uts --mount sh -c \
    "mount --bind '$D/hosts' /etc/hosts && hostname '$n' && exec java -cp '$H/jlib/RATFA.jar:$(cat "$top/target/classpath.txt")' oracle.rat.tfa.TFAMain '$H'" \
    >/dev/null 2>&1 &
  echo "pid $!" >> "$D/made"
  wait_port "$n"
  echo "$n started (pid $!) on $H, port $(cat "$H/internal/port.txt")"
done
# node 2 lists node 1 once node 1's first AddNodesThread pass has synced its hosts to it
for _ in $(seq 120); do grep -qs "^$N1:" "$D/$N2/tfa_home/internal/portmapping.txt" && break; sleep 0.5; done
