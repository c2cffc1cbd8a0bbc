#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric, fed the calls the app's pages would make, one a
# line on standard input ("Service action [json args]"); every reply is printed.
set -e
cd "$(dirname "$0")"
mvn -q process-test-classes >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/classes:target/test-classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    jp.co.fenrovex.bsd.iphone.cp.AppConsole
