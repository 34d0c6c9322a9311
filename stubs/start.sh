#!/usr/bin/env bash
# Start command: builds the app and starts it under the host runner (a stand-in for Android, see
# stubs/.../stubs/HostRunner.java) with the door device stand-in. Actions are read one a line from
# standard input, e.g.:  printf 'wait 3000\nshot /tmp/screen.png\n' | bash stubs/start.sh
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt):target/aar/monitor/classes.jar" \
  com.britevio.nabco.netsystem.handyterminal.stubs.HostRunner
