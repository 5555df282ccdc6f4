#!/bin/bash
# Run by Maven in generate-sources. Unpacks the aars that maven-dependency-plugin copied into
# target/dependency/<scope>/ (classes.jar and libs/*.jar into target/classes, test-scope ones into
# target/test-classes), then runs Debian's aapt over the app's and the libraries' resources:
# R sources in target/generated-sources/r, the resource apk in target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
res=()
packages=()
for scope in compile test; do
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in "$t"/dependency/$scope/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aars/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d"
        (cd "$d" && jar xf "$aar")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$j" ]; then (cd "$out" && jar xf "$j"); fi
        done
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            res+=(-S "$d/res")
            packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
        fi
    done
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$t/resources.ap_"
# The app keeps its own Manifest class (permission names) in src/main/java.
rm -f "$t/generated-sources/r/com/ixlevia/safestcallblocker/Manifest.java"
