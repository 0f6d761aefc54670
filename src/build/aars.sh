#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that copy-dependencies left in target/aar
# (the app's, classes into target/classes) and target/test-aar (Robolectric's, into target/test-classes),
# then has Debian's aapt make R and target/resources.ap_ from src/main/res and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/../.."
res=() packages=()
for kind in aar test-aar; do
    classes=target/classes
    [ $kind = test-aar ] && classes=target/test-classes
    mkdir -p $classes
    for aar in target/$kind/*.aar; do
        out=target/unpacked/$(basename "$aar" .aar)
        rm -rf "$out" && mkdir -p "$out"
        unzip -qo "$aar" -d "$out"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $classes
        done
        [ $kind = aar ] || continue
        [ -d "$out/res" ] && res+=(-S "$out/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
