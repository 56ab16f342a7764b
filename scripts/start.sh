#!/bin/sh
# Starts the TV stand-in (stubs/tv) in the background, then the app (host/AppLauncher), and stops
# the stand-in when the app is done. Run it inside the private network namespace:
#   ../shared/netns-run scripts/start.sh [-Dapp.seconds=N] [-Dtv.name=...]
# -Dtv.* settings go to the stand-in, the others to the app.
set -e
cd "$(dirname "$0")/.."
mvn -o -q test-compile
TV_SETTINGS=""
APP_SETTINGS=""
for arg in "$@"; do
    case "$arg" in
        -Dtv.*) TV_SETTINGS="$TV_SETTINGS $arg" ;;
        *) APP_SETTINGS="$APP_SETTINGS $arg" ;;
    esac
done
java -Dorg.jupnp.network.useInterfaces=lo $TV_SETTINGS \
    -cp "target/test-classes:target/classes:$(cat target/runtime-classpath.txt)" standin.TvStandIn < /dev/null &
TV=$!
trap 'kill $TV' EXIT
sleep 3
mvn -o -q test -Dtest=AppLauncher $APP_SETTINGS
