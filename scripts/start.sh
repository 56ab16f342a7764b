#!/bin/bash
# Starts the TV stand-in (stubs/tv) in the background, then the app (host/AppLauncher), and stops
# the stand-in when the app is done. Run it inside the private network namespace:
#   ../shared/netns-run scripts/start.sh [-Dapp.seconds=N] [-Dtv.name=...]
# -Dtv.* settings go to the stand-in, the others to the app.
set -e
cd "$(dirname "$0")/.."
mvn -o -q test-compile
tv_settings=()
app_settings=()
for arg in "$@"; do
    case "$arg" in
        -Dtv.*) tv_settings+=("$arg") ;;
        *) app_settings+=("$arg") ;;
    esac
done
java -Dorg.jupnp.network.useInterfaces=lo "${tv_settings[@]}" \
    -cp "target/test-classes:target/classes:$(cat target/runtime-classpath.txt)" standin.TvStandIn < /dev/null &
tv=$!
trap 'kill $tv 2>/dev/null || true' EXIT
sleep 3
mvn -o -q test -Dtest=AppLauncher "${app_settings[@]}"
