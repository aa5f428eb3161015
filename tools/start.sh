#!/usr/bin/env bash
# Starts the program: the server stand-in on localhost, then the app under Robolectric (its host here),
# reading a person's actions from standard input (see src/test/java/.../start/StartHost.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -n "${SKIP_BUILD:-}" ] || mvn -q -B -o install -DskipTests >&2 || mvn -q -B install -DskipTests >&2
cpfile=$(mktemp)
mvn -q -B -o -pl app dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cpfile" >&2
cd app
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat "$cpfile")" com.beltalia.emismobile.start.StartHost "$@"
