#!/usr/bin/env bash
# Android build step run by Maven (pom.xml) after it has copied the AAR dependencies to
# target/aar/main and target/aar/test: unpacks their classes (main ones to target/classes, test
# ones to target/aar-test-classes), then links the app's res/ with the AARs' res/ through aapt,
# which writes the R sources and the resource apk, and tells Robolectric where they are.
# Usage: bash link-resources.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
target=$PWD/target

unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        fi
    done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/aar-test-classes"

libraryRes=()
for res in "$target"/aar/main/*/res; do
    libraryRes+=(-S "$res")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${libraryRes[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages androidx.appcompat:com.google.android.material:androidx.cardview:androidx.coordinatorlayout:androidx.recyclerview:androidx.transition

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.callera.rafael.visualizarordem
PROPERTIES
