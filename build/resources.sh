#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aars,
# puts their classes into target/classes, and runs aapt 1 over src/main/res and the AARs' res folders.
# R.java goes to target/generated-sources/r, the packaged resources to target/resources.ap_.
set -euo pipefail
framework=$1
t=target
mkdir -p $t/classes $t/generated-sources/r
libres=()
for aar in $(ls $t/aars/*/*.aar | sort); do
    dir=$(dirname "$aar")/unzipped
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $t/classes
        done
    fi
    [ -d "$dir/res" ] && libres+=(-S "$dir/res")
done
# every library package whose classes use their own R, and the app-side R packages the code imports
packages=$(for dir in $t/aars/*/unzipped; do
    unzip -p "$dir/classes.jar" 2>/dev/null | grep -aoE '(com|androidx)/[a-zA-Z0-9_/]+/R\$' || true
done | sed 's/\/R\$$//; s/\//./g' | sort -u | tr '\n' ':')app.common:app.common.base:app.base.res
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${libres[@]}" \
    -J $t/generated-sources/r -F $t/resources.ap_
# aapt 1 keeps type 0x01 for attr; the app's fixed anim ids (app.resources2.AnimRes) are 0x7f01....
java build/SwapTypeIds.java $t/resources.ap_ $t/generated-sources/r
