#!/usr/bin/env bash
# Starts the program: the server stand-in on localhost (port $STUB_PORT, default 8089), then the app
# under Robolectric (its host here), reading a person's actions from standard input
# (see src/test/java/com/beltalia/emismobile/start/StartHost.kt). Arguments key=value are string extras of the launcher activity (dataset=demo).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -n "${SKIP_BUILD:-}" ] || mvn -q -B -o install -DskipTests >&2 || mvn -q -B install -DskipTests >&2
appcp=$(mktemp) servercp=$(mktemp)
mvn -q -B -o -pl app org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$appcp" >&2
mvn -q -B -o -pl stubs/server org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.outputFile="$servercp" >&2
java -cp "stubs/server/target/classes:$(cat "$servercp")" com.beltalia.emismobile.stubserver.StubServer "${STUB_PORT:-8089}" \
  > "${TMPDIR:-/tmp}/stub-server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
cd app
java -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.useRealSpinnerSelection=true -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat "$appcp")" com.beltalia.emismobile.start.StartHost "$@"
