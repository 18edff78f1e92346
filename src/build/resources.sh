#!/bin/sh
# generate-sources: unpacks each AAR (target/aar/main) - its classes into target/classes, its
# resources beside the app's - and runs aapt, which makes the app's R, the R of every AAR
# package, com.ericsson.MediaFirstUC.core.R and target/resources.ap_ (for Robolectric: with the test
# assets, e.g. the made-up AppCenter secret ac.dat).
# $1: the framework resources to link against.
set -e
mkdir -p target/classes target/generated-sources/r src/main/assets
res=""
pkgs=com.ericsson.MediaFirstUC.core
for a in target/aar/main/*.aar; do
    d=target/aar/x/$(basename "$a" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d target/classes
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m -J target/generated-sources/r -F target/resources.ap_ -M src/main/AndroidManifest.xml \
    -S src/main/res $res -A src/main/assets -A src/test/assets -I "$1" --extra-packages "$pkgs" --auto-add-overlay
