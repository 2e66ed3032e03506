#!/bin/bash
# Starts the Wayviewer MIDlet (target/wayviewer.jar, built by "mvn -B package") in MicroEmulator
# as one of its phones:
#   ./start.sh [jsr75|nokia|siemens|inbox|plain] [--headless] [--gps comm|loc|bt GPS_LOG]
# The phone's file system is $WAYVIEWER_HOME/.microemulator/filesystem (WAYVIEWER_HOME defaults to
# $HOME), roots c/ and e/; route files go in its "c/Data inbox" folder.
set -euo pipefail
cd "$(dirname "$0")"
phone=jsr75 main=org.microemu.app.Main gps="" log=""
while [ $# -gt 0 ]; do
  case "$1" in
    --headless) main=org.microemu.app.Headless ;;
    --gps) gps="$2"; log="$(realpath "$3")"; shift 2 ;;
    *) phone="$1" ;;
  esac
  shift
done
home="${WAYVIEWER_HOME:-$HOME}"
fs="$home/.microemulator/filesystem"
inbox="c/Data inbox"
mkdir -p "$fs/c" "$fs/e" "$fs/$inbox"
cp="target/lib/microemulator-2.0.4.jar:target/lib/microemu-jsr-75-2.0.4.jar:target/wayviewer-stubs.jar"
props=(-Djava.awt.headless=$([ $main = org.microemu.app.Headless ] && echo true || echo false))
args=(--impl org.microemu.cldc.file.FileSystem)
case "$phone" in
  jsr75) ;;
  nokia) args+=(--appclassloader relaxed --classpath target/wayviewer-nokia.jar) ;;
  siemens) args+=(--appclassloader relaxed --classpath target/wayviewer-siemens.jar)
           props+=("-Dcom.siemens.mp.systemfolder.inbox=$inbox") ;;
  inbox) props+=("-Dcom.siemens.mp.systemfolder.inbox=$inbox") ;;
  plain) args=() ;;
  *) echo "unknown phone: $phone" >&2; exit 2 ;;
esac
case "$gps" in
  "") ;;
  comm) props+=(-Dmicroedition.commports=COM0 "-Dgps.log=$log") ;;
  loc) props+=(-Dmicroedition.location.version=1.0 "-Dgps.log=$log") ;;
  bt) cp="$cp:target/lib/bluecove-2.1.0.jar:target/lib/bluecove-emu-2.1.0.jar"
      props+=("-Dgps.log=$log" "-Dstubs.main=$main"); main=stubs.BluetoothGps ;;
  *) echo "unknown GPS receiver: $gps" >&2; exit 2 ;;
esac
exec java "${props[@]}" -Duser.home="$home" -cp "$cp" $main "${args[@]}" target/wayviewer.jar
