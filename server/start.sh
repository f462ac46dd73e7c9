#!/bin/bash
# Starts the local Parse server: a PostgreSQL 15 cluster (run as the postgres user) on
# port 54329 and parse-server (index.js) on http://localhost:1337/parse. Run as root on
# Debian 12; installs PostgreSQL when missing. Running it again is harmless. Stop: ./stop.sh
set -eu
cd "$(dirname "$0")"
PGBIN=/usr/lib/postgresql/15/bin
PGDATA=${PGDATA:-/tmp/decomotion-pg15}
PGPORT=54329

if [ ! -x $PGBIN/initdb ]; then
	apt_get() { apt-get -o DPkg::Lock::Timeout=600 "$@"; }
	export DEBIAN_FRONTEND=noninteractive
	apt_get install -y postgresql-15 || {
		for i in $(seq 60); do apt_get update && break; sleep 5; done # waits out another apt's lock
		apt_get install -y postgresql-15; }
fi
command -v node >/dev/null || { echo "node (>= 20.19) is needed" >&2; exit 1; }

as_pg() { su postgres -s /bin/sh -c "$*"; }
if [ ! -f "$PGDATA/PG_VERSION" ]; then
	mkdir -p "$PGDATA" && chown postgres:postgres "$PGDATA" && chmod 700 "$PGDATA"
	as_pg "$PGBIN/initdb -D $PGDATA -U postgres -E UTF8 --no-locale --auth-local=peer --auth-host=scram-sha-256" >/dev/null
	printf "port = %s\nlisten_addresses = 'localhost'\nunix_socket_directories = '/tmp'\n" $PGPORT >> "$PGDATA/postgresql.conf"
fi
if ! as_pg "$PGBIN/pg_ctl status -D $PGDATA" >/dev/null; then
	as_pg "$PGBIN/pg_ctl start -D $PGDATA -l $PGDATA/postgres.log -w -t 60" >/dev/null
fi
psql_pg() { as_pg "psql -h /tmp -p $PGPORT -U postgres -tAc \"$1\""; }
[ "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname='decomotion'")" = 1 ] ||
	psql_pg "CREATE ROLE decomotion LOGIN PASSWORD 'decomotion'" >/dev/null
[ "$(psql_pg "SELECT 1 FROM pg_database WHERE datname='decomotion'")" = 1 ] ||
	psql_pg "CREATE DATABASE decomotion OWNER decomotion" >/dev/null

[ -d node_modules ] || npm ci --ignore-scripts --no-audit --no-fund
if [ -f parse-server.pid ] && grep -qa index.js /proc/"$(cat parse-server.pid)"/cmdline 2>/dev/null; then
	echo "parse-server already running (pid $(cat parse-server.pid))"
else
	nohup node index.js > parse-server.log 2>&1 < /dev/null &
	echo $! > parse-server.pid
fi
health() { node -e "fetch('http://localhost:1337/parse/health').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"; }
for i in $(seq 60); do
	if health; then echo "parse-server up: http://localhost:1337/parse (pid $(cat parse-server.pid))"; exit 0; fi
	kill -0 "$(cat parse-server.pid)" 2>/dev/null || break
	sleep 1
done
echo "parse-server did not come up; see server/parse-server.log:" >&2
tail -20 parse-server.log >&2
exit 1
