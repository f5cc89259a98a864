#!/bin/bash
# Builds the stand-in for VideoLib's native library (stubs/vvediojni, hands its commands to ffmpeg)
# into OUTDIR/libvvediojni.so. Usage: build/build-jni.sh OUTDIR
set -e
out=${1:?usage: build-jni.sh OUTDIR}
src=$(cd "$(dirname "$0")/.." && pwd)/stubs/vvediojni/vvediojni.c
inc=
for j in "$JAVA_HOME" /usr/lib/jvm/default-java "$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"; do
  if [ -n "$j" ] && [ -f "$j/include/jni.h" ]; then inc=$j/include; break; fi
done
[ -n "$inc" ] || { echo "build-jni.sh: jni.h not found (set JAVA_HOME)" >&2; exit 1; }
mkdir -p "$out"
if [ "$out/libvvediojni.so" -nt "$src" ]; then exit 0; fi
gcc -shared -fPIC -O2 -Wall -I"$inc" -I"$inc/linux" -o "$out/libvvediojni.so" "$src" -lpthread
