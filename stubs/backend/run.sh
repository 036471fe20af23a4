#!/usr/bin/env bash
# Starts or stops the backend stand-in (BackendStandIn.java beside this file; a stand-in for the
# app's backend, not the real server) on https://127.0.0.1:443.
#   run.sh start   make target/backend.jks (key + trusted cert naming every host in stubs/hosts)
#                  if missing or older than stubs/hosts, compile into target/backend-classes, stop
#                  this tree's previous instance, start the server in the background and wait
#                  until it answers. The server exits by itself when the calling Maven JVM ends
#                  (nearest java ancestor, else the parent; BACKEND_FOLLOW_PID overrides, 0 = never).
#   run.sh stop    stop this tree's instance.
# Log: target/backend.log. Certificate for curl --cacert: target/backend.pem.
set -euo pipefail

here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
target="$root/target"
port=443
pass=changeit
store="$target/backend.jks"
pidfile="$target/backend.pid"
classes="$target/backend-classes"
log="$target/backend.log"
bin=${JAVA_HOME:+$JAVA_HOME/bin/}

ours() { # pid -> true if it is a running BackendStandIn
  [ -n "${1:-}" ] && [ -r "/proc/$1/cmdline" ] && tr '\0' ' ' < "/proc/$1/cmdline" | grep -q BackendStandIn
}

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }

stop() {
  local pid
  pid=$(cat "$pidfile" 2>/dev/null || true)
  if ours "$pid"; then
    kill "$pid"
    for _ in $(seq 50); do ours "$pid" || break; sleep 0.1; done
  fi
  rm -f "$pidfile"
}

case "${1:-start}" in
  stop) stop; exit 0 ;;
  start) ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

mkdir -p "$target"

# (1) key store naming every host of stubs/hosts
if [ ! -s "$store" ] || [ "$root/stubs/hosts" -nt "$store" ]; then
  sans=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$root/stubs/hosts")
  rm -f "$store" "$target/backend.pem"
  "${bin}keytool" -genkeypair -alias backend -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
    -dname "CN=backend stand-in" -ext "SAN=$sans" -storetype PKCS12 \
    -keystore "$store" -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
  "${bin}keytool" -exportcert -rfc -alias backend -keystore "$store" -storepass "$pass" -file "$target/backend.pem" >/dev/null 2>&1
  "${bin}keytool" -importcert -noprompt -alias backend-trust -file "$target/backend.pem" \
    -keystore "$store" -storepass "$pass" >/dev/null 2>&1
fi
[ -s "$target/backend.pem" ] || "${bin}keytool" -exportcert -rfc -alias backend -keystore "$store" -storepass "$pass" -file "$target/backend.pem" >/dev/null 2>&1

# (2) compile
if [ ! -f "$classes/BackendStandIn.class" ] || [ "$here/BackendStandIn.java" -nt "$classes/BackendStandIn.class" ]; then
  rm -rf "$classes"
  mkdir -p "$classes"
  "${bin}javac" -nowarn -d "$classes" "$here/BackendStandIn.java"
fi

# (3) replace this tree's previous instance; wait for one from another tree to end
stop
if answers; then
  wait_s=${BACKEND_WAIT:-900}
  echo "backend stand-in: port $port is in use (another tree's stand-in?); waiting up to ${wait_s}s" >&2
  for _ in $(seq "$wait_s"); do answers || break; sleep 1; done
  if answers; then echo "backend stand-in: port $port still in use" >&2; exit 1; fi
fi

follow=${BACKEND_FOLLOW_PID:-}
if [ -z "$follow" ]; then
  follow=$PPID
  p=$PPID
  while [ -n "$p" ] && [ "$p" -gt 1 ]; do
    if [ "$(cat "/proc/$p/comm" 2>/dev/null)" = java ]; then follow=$p; break; fi
    p=$(awk '/^PPid:/ { print $2 }' "/proc/$p/status" 2>/dev/null || true)
  done
fi
[ "$follow" = 0 ] && follow=

nohup "${bin}java" -cp "$classes" BackendStandIn "$store" "$pass" "$port" $follow </dev/null >>"$log" 2>&1 &
pid=$!
echo "$pid" > "$pidfile"

# (4) wait until the port answers
for _ in $(seq 300); do
  if ! kill -0 "$pid" 2>/dev/null; then
    echo "backend stand-in failed to start; last lines of $log:" >&2
    tail -20 "$log" >&2
    exit 1
  fi
  if answers; then
    echo "backend stand-in: https://127.0.0.1:$port (pid $pid${follow:+, ends with pid $follow})"
    exit 0
  fi
  sleep 0.1
done
echo "backend stand-in did not answer on port $port" >&2
exit 1
