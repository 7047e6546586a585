#!/usr/bin/env bash
# Maven has no AAR support: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path and, for "main", links Capacitor's,
# the AARs' and the app's resources and web assets with Debian's aapt into
# target/resources.apk (the apk Robolectric loads), with the library R classes.
# Usage: aar.sh main CAPACITOR_SRC_MAIN | aar.sh test
set -euo pipefail
cd "$(dirname "$0")/.."
mode=$1 t=target
classes=$t/classes
[ "$mode" = test ] && classes=$t/test-classes
mkdir -p "$classes"
res=() pkgs=()
for aar in "$t/aar/$mode"/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ "$mode" = main ] && [ -d "$d/res" ]; then
        # aapt v1 knows no <id name="x"/> shorthand.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
[ "$mode" = test ] && exit 0

cap=$2 gen=$t/generated-sources/r
rm -rf "$gen" "$t/assets" && mkdir -p "$gen" "$t/assets"
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -A "$t/assets" -S "$cap/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "com.getcapacitor.android:${pkgs[*]}")" \
    -J "$gen" -F "$t/resources.apk"
# The committed R classes of the app and of androidx.viewpager stay.
rm -f "$gen/com/academy/jaanrah/R.java" "$gen/androidx/viewpager/R.java"
