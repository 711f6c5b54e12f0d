#!/bin/sh
# Builds KART5 and starts it in MicroEmulator at 360x360, loaded through the emulator's MIDlet class
# loader, with file RMS so saved progress survives a restart.
cd "$(dirname "$0")" || exit 1
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath || exit 1
exec java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main \
    --appclasspath target/classes --resizableDevice 360 360 --rms file KART5
