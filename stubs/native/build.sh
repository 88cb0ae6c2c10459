#!/usr/bin/env bash
# Builds the stand-in JNI bridges (libdlss_bridge.so, libfsr_bridge.so) into build/ next to this script.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
JDK="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}"
OUT="$HERE/build"

if [ ! -f "$JDK/include/jni.h" ]; then
	echo "jni.h not found under $JDK/include (set JAVA_HOME to a JDK 25)" >&2
	exit 1
fi

mkdir -p "$OUT"
for lib in dlss_bridge fsr_bridge; do
	gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
		-o "$OUT/lib$lib.so" "$HERE/$lib.c" -lm
	echo "built $OUT/lib$lib.so"
done
