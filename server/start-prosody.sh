#!/bin/bash
# Start (or restart) / stop the local prosody XMPP test server.
#   server/start-prosody.sh         fresh data dir, start, register alice+bob, seed rosters
#   server/start-prosody.sh stop    stop it
# c2s 127.0.0.1:5222, BOSH http://127.0.0.1:5280/http-bind, host chat.example,
# MUC conference.chat.example. Users: alice/alice-secret, bob/bob-secret.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export PROSODY_DATA="${PROSODY_DATA:-/tmp/quabedor-prosody}"
CFG="$HERE/prosody.cfg.lua"
PIDFILE="$PROSODY_DATA/prosody.pid"
HOSTDIR="$PROSODY_DATA/chat%2eexample"

stop() {
	if [ -f "$PIDFILE" ]; then
		pid="$(cat "$PIDFILE")"
		if kill -0 "$pid" 2>/dev/null; then
			kill "$pid"
			for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
			kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null || true
		fi
		rm -f "$PIDFILE"
	fi
}

port_open() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }

roster() { # roster <owner> <contact> <contact name>
	cat > "$HOSTDIR/roster/$1.dat" <<LUA
return {
	[false] = { ["version"] = 1; ["pending"] = { }; };
	["$2@chat.example"] = { ["subscription"] = "both"; ["name"] = "$3"; ["groups"] = { ["Friends"] = true; }; };
};
LUA
}

if [ "${1:-start}" = "stop" ]; then stop; echo "prosody stopped"; exit 0; fi

stop
if port_open 5222; then echo "port 5222 already in use by another process" >&2; exit 1; fi
rm -rf "$PROSODY_DATA"
mkdir -p "$HOSTDIR/roster" "$PROSODY_DATA/certs"
roster alice bob Bob
roster bob alice Alice

nohup prosody --config "$CFG" -F > "$PROSODY_DATA/console.log" 2>&1 &
echo $! > "$PIDFILE"
for _ in $(seq 100); do port_open 5222 && break; sleep 0.1; done
if ! port_open 5222; then echo "prosody did not start:" >&2; cat "$PROSODY_DATA"/*.log >&2; exit 1; fi

prosodyctl --config "$CFG" register alice chat.example alice-secret
prosodyctl --config "$CFG" register bob chat.example bob-secret
echo "prosody running, pid $(cat "$PIDFILE"), data $PROSODY_DATA"
