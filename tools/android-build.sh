#!/usr/bin/env bash
# What Maven has no plugin for: unpacks the AARs onto the class path, makes R and the resource
# package with Debian's aapt, and compiles the stand-in native library (stubs/fpviewer).
# Usage: tools/android-build.sh TARGET_DIR FRAMEWORK_RES_APK JAVA_HOME
set -euo pipefail
target=$1 framework=$2 jdk=$3
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/native"
res=() packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    # androidx.recyclerview's R$attr and R$styleable are among the sources already.
    if [ "$package" != androidx.recyclerview ]; then packages+=("$package"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" stubs/fpviewer/*.c \
    -lm -o "$target/native/libfpviewer.so"
