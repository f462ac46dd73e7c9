#!/usr/bin/env bash
# ./run.sh test   installs what is missing, starts PostgreSQL and the Parse server, builds, runs all tests, stops the servers
# ./run.sh start  the same servers, then ActivitySplash in Robolectric followed to ActivityMain (PNGs in target/screens)
set -euo pipefail
cd "$(dirname "$0")"
mode="${1:-test}"

missing=""
command -v aapt >/dev/null || missing="$missing aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing="$missing android-framework-res"
command -v mvn >/dev/null || missing="$missing maven"
if [ -n "$missing" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi

bash server/start.sh
trap 'bash server/stop.sh' EXIT

case "$mode" in
    test)  mvn -B test ;;
    start) mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false ;;
    *)     echo "usage: $0 test|start" >&2; exit 2 ;;
esac
