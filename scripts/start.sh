#!/usr/bin/env bash
# Starts the app on this machine: builds, then runs it under Robolectric with the stand-in
# server (stubs/), taking commands (tap TEXT, hold TEXT, back, widget) from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/keystore.p12 \
    -Djavax.net.ssl.trustStorePassword=caurora \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.syretia.caurora.AppStart
