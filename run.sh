#!/bin/sh
# ./run.sh air          starts BlueCove's emulated air (EmuServer) on port $BTRADIO_AIR_PORT (8090)
# ./run.sh phone N [clip.amr]
#                       starts phone N (1, 2, ...) of BTRadio in MicroEmulator's window on that air;
#                       its microphone records clip.amr, its speaker plays into phones/N/speaker
set -e
[ "$1" != phone ] || [ -n "$DISPLAY" ] || exec xvfb-run -a "$0" "$@"
mic=
[ -z "$3" ] || mic=-Dbtradio.microphone=$(realpath "$3")
cd "$(dirname "$0")"
port=${BTRADIO_AIR_PORT:-8090}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
case "$1" in
air)
	exec java -cp "$cp" com.intel.bluetooth.emu.EmuServer --port "$port" ;;
phone)
	n=${2:?phone number}
	home="$PWD/phones/$n"
	mkdir -p "$home"
	exec java -cp "$cp" -Duser.home="$home" \
		-Dbluecove.stack=emulator -Dbluecove.deviceAddress="$(printf '%012X' "$n")" \
		-Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort="$port" \
		${mic:+"$mic"} -Dbtradio.speaker="$home/speaker" \
		org.microemu.app.Main --appclassloader system BTRadio ;;
*)
	sed -n '2,5p' "$0"; exit 1 ;;
esac
