#!/bin/bash
# Puts OpenCV's Java JNI library (libopencv_java.so of org.bytedeco:opencv, with the OpenCV and
# OpenBLAS libraries it needs) into the native folder, under the name the app loads it by:
# libndk_comicscreen.so. That file is a small library that only needs the others and finds them
# beside itself ($ORIGIN), since their own run paths point at the machine they were built on.
set -euo pipefail
native=$1
repo=$2
case "$(uname -m)" in
    aarch64|arm64) arch=linux-arm64 ;;
    *) arch=linux-x86_64 ;;
esac
opencv=$repo/org/bytedeco/opencv/4.13.0-1.5.13/opencv-4.13.0-1.5.13-$arch.jar
openblas=$repo/org/bytedeco/openblas/0.3.31-1.5.13/openblas-0.3.31-1.5.13-$arch.jar
out=$native/libndk_comicscreen.so
[ -f "$out" ] && [ "$out" -nt "$opencv" ] && exit 0
lib=$native/opencv
rm -rf "$lib"; mkdir -p "$lib"
unzip -q -o -j "$opencv" "org/bytedeco/opencv/$arch/libopencv_*.so*" -d "$lib"
unzip -q -o -j "$openblas" "org/bytedeco/openblas/$arch/libopenblas.so.0" \
    "org/bytedeco/openblas/$arch/libgfortran*" "org/bytedeco/openblas/$arch/libquadmath*" -d "$lib" || true
mv "$lib"/* "$native"/
rmdir "$lib"
cd "$native"
# Only libopencv_java.so and what it needs, found here, step by step (highgui, which needs GTK, is
# not among them).
need=(libopencv_java.so)
libs=()
while [ ${#need[@]} -gt 0 ]; do
    f=${need[0]}; need=("${need[@]:1}")
    [[ " ${libs[*]} " == *" -l:$f "* ]] && continue
    libs+=("-l:$f")
    for n in $(readelf -d "$f" | sed -n 's/.*(NEEDED).*\[\(.*\)\]/\1/p'); do
        [ -f "$n" ] && need+=("$n")
    done
done
gcc -shared -o libndk_comicscreen.so -x c /dev/null -Wl,--no-as-needed -Wl,-rpath,'$ORIGIN' -L. "${libs[@]}"
