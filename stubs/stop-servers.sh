#!/bin/bash
# Stops the stand-in servers that stubs/start-servers.sh started (pid files in stubs/run/).
RUN=$(cd "$(dirname "$0")" && pwd)/run
for f in atheme/atheme.pid webapi.pid irc/inspircd.pid; do
	[ -f "$RUN/$f" ] || continue
	pid=$(cat "$RUN/$f")
	if kill "$pid" 2>/dev/null; then
		for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
	fi
	rm -f "$RUN/$f"
done
