#!/usr/bin/env bash
# Starts the app under Robolectric on a folder of MP3 files: bash start.sh FOLDER (see README.md).
set -e
mp3s=$(realpath "$1")
cd "$(dirname "$0")"
mvn -q -B test-compile >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dmp3s="$mp3s" \
  -cp "$(cat target/test.classpath):target/aar/monitor/classes.jar:target/aar/idling/classes.jar" com.belmemex.app.Start
