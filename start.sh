#!/usr/bin/env bash
# Builds the plug-in, puts it into run/plugins and starts the stand-in Paper server in run/, reading
# console lines from standard input. The update check asks the Modrinth stand-in, which serves the
# versions files in stubs/modrinth on 127.0.0.1:8765.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -f stubs/pom.xml install
mvn -q -B package -DskipTests
mkdir -p run/plugins/bStats
cp target/AllItemsMini.jar run/plugins/
# bStats would report to its public host after a few minutes; this run opts out, as an admin can.
[ -f run/plugins/bStats/config.yml ] || echo "enabled: false" > run/plugins/bStats/config.yml
cp="$PWD/stubs/target/classes:$PWD/stubs/target/lib/*"
java -cp "$cp" stubserver.ModrinthStub 8765 stubs/modrinth &
trap 'kill $! 2>/dev/null' EXIT
sleep 1
cd run
java -Dallitems.modrinth-api=http://127.0.0.1:8765/v2/project/%s/version -cp "$cp" stubserver.StubServer
