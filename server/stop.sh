#!/bin/bash
# Stops what start.sh started: parse-server (by its pid file) and the PostgreSQL cluster.
cd "$(dirname "$0")"
PGDATA=${PGDATA:-/tmp/decomotion-pg15}

if [ -f parse-server.pid ]; then
	pid=$(cat parse-server.pid)
	if grep -qa index.js /proc/"$pid"/cmdline 2>/dev/null && kill "$pid"; then
		for i in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
		kill -9 "$pid" 2>/dev/null
	fi
	rm -f parse-server.pid
fi
if [ -f "$PGDATA/postmaster.pid" ]; then
	su postgres -s /bin/sh -c "/usr/lib/postgresql/15/bin/pg_ctl stop -D $PGDATA -m fast -w" >/dev/null
fi
exit 0
