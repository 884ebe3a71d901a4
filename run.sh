#!/usr/bin/env bash
# Starts the game in MicroEmulator (the host, from Maven Central), building it first if needed.
#   ./run.sh                 one phone, on the machine's Bluetooth stack (usually none)
#   ./run.sh bt-server       BlueCove's Bluetooth emulator server that emulated phones meet through
#   ./run.sh phone N         emulated phone N on that server, with its own record stores
# Extra arguments after these go to MicroEmulator (e.g. --device, --rms memory).
set -e
cd "$(dirname "$0")"
jar=target/dotsandboxes.jar
if [ ! -f "$jar" ] || [ -n "$(find src pom.xml -newer "$jar" -type f | head -1)" ]; then
  mvn -q package -DskipTests
fi
if [ ! -f target/host.classpath ] || [ pom.xml -nt target/host.classpath ]; then
  mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host.classpath
fi
cp=$(cat target/host.classpath)
case "$1" in
  bt-server)
    shift
    exec java -cp "$cp" -Dbluecove.emulator.properties=bluecove.emulator.properties \
      com.intel.bluetooth.emu.EmuServer --port "${BT_PORT:-8090}" "$@" ;;
  phone)
    home="$HOME/.dotsandboxes/phone$2"; shift 2
    mkdir -p "$home"
    exec java -cp "$cp" -Duser.home="$home" -Dbluecove.stack=emulator \
      -Dbluecove.emu.rmiRegistryPort="${BT_PORT:-8090}" \
      org.microemu.app.Main --appclasspath "$jar" "$@" DotsAndBoxes ;;
  *)
    exec java -cp "$cp" org.microemu.app.Main --appclasspath "$jar" "$@" DotsAndBoxes ;;
esac
