#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied by maven-dependency-plugin into target/aar/{main,all}), puts
# their classes on the class path, merges their assets with the app's and runs Debian's aapt once
# over the app's resources and every AAR's, making R for each package and the resource package
# that Robolectric loads (see com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/merged-assets" "$T/classes" "$T/test-classes/com/android/tools"
cp -r src/main/assets/. "$T/merged-assets/" 2>/dev/null || true
res_args=(-S src/main/res)
packages=()
for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/x/$name"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$T/aar/main/$name.aar" ]; then classes="$T/classes"; else classes="$T/test-classes"; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dir/assets" ] && cp -rn "$dir/assets/." "$T/merged-assets/"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -m -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -A "$T/merged-assets" -I "$FRAMEWORK" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
base=$(pwd)/$T
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$base/merged-assets
android_custom_package=com.telvario.india.gpstracker
PROPS
