#!/bin/bash
# Builds the MIDlet and starts it in MicroEmulator: a window (under Xvfb when there is no
# display), or headless with "./run.sh headless". JAD=file takes another JAD (a copy with other settings).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
MAIN=org.microemu.app.Main
[ "${1:-}" = "headless" ] && MAIN=org.microemu.app.Headless
if [ -z "${DISPLAY:-}" ] && [ "$MAIN" = org.microemu.app.Main ]; then
	Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
	export DISPLAY=:99
	sleep 1
fi
exec java -cp "$CP" $MAIN --appclassloader system --rms file com.quabedor.Quabedor \
	--propertiesjad "${JAD:-src/main/resources/quabedor.jad}"
