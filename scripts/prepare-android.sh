#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aars (main and test), puts their classes on
# the class paths, and runs aapt over the app's and the AARs' resources: R classes and the resource
# APK that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
packages=()
unpack() {
    local aar dir
    for aar in "$t/aars/$1"/*.aar; do
        # The test folder holds the main AARs too: those are unpacked once, as main.
        if [ "$1" = test ] && [ -f "$t/aars/main/$(basename "$aar")" ]; then
            continue
        fi
        dir="$t/aar/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d "$2"
        fi
        if [ "$1" = main ] && [ -d "$dir/res" ]; then
            # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
            res+=(-S "$dir/res")
        fi
        if [ "$1" = main ] && [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack main "$t/classes"
unpack test "$t/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    "${res[@]}" --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.apk"
# Kotlin compiles against the R classes on the class path, so they are compiled here, first.
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)
