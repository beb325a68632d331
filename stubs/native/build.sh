#!/bin/sh
# Builds the C stand-ins for the Windows libraries (stubs/native/*.c) into OUTDIR:
#   OUTDIR/com/alrilix/pigeon/lib/clock.dll, serial.dll  JNI libraries (ELF despite the name):
#       Application.extractFiles copies /com/alrilix/pigeon/lib/NAME.dll to
#       $ALLUSERSPROFILE/.pigeon/lib and Clock / CommPortListener System.load them from there;
#   OUTDIR/<JNA resource prefix>/libNAME.so  JNA libraries, which JNA finds by name on the class
#       path (prefix linux-x86-64 or linux-aarch64).
# usage: build.sh OUTDIR    (JNI headers from $JAVA_HOME, else from the JDK of javac on the PATH)
set -e
OUT=${1:?usage: build.sh OUTDIR}
SRC=$(cd "$(dirname "$0")" && pwd)
if [ -n "$JAVA_HOME" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
	JDK=$JAVA_HOME
else
	JDK=$(dirname "$(readlink -f "$(command -v javac)")")/..
fi
case $(uname -m) in
x86_64|amd64) PREFIX=linux-x86-64 ;;
aarch64|arm64) PREFIX=linux-aarch64 ;;
*) echo "build.sh: no JNA prefix known for $(uname -m)" >&2; exit 1 ;;
esac
CC=${CC:-gcc}
CFLAGS="-shared -fPIC -O2 -Wall"
mkdir -p "$OUT/com/alrilix/pigeon/lib" "$OUT/$PREFIX"
for n in clock serial; do
	$CC $CFLAGS -I"$JDK/include" -I"$JDK/include/linux" -o "$OUT/com/alrilix/pigeon/lib/$n.dll" "$SRC/$n.c"
done
for n in SCReader CommNet PigeonGame fv pigeonzhzc; do
	$CC $CFLAGS -o "$OUT/$PREFIX/lib$n.so" "$SRC/$n.c"
done
# FVCodec2 loads "fvcodec2"; its callers (PGPacket2) use func1/func2 as fv's.
$CC $CFLAGS -o "$OUT/$PREFIX/libfvcodec2.so" "$SRC/fv.c"
