#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes), merges the
# assets and runs Debian's aapt once: the resource table for Robolectric and the libraries' R classes.
set -e
cd "$(dirname "$0")"
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci
rm -rf target/aar-x target/assets target/generated-sources/aapt
mkdir -p target/aar-x target/classes target/assets target/generated-sources/aapt target/test-classes/com/android/tools
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] || continue
    # aapt 1 refuses these forms: see shared/android-build.md.
    case "$dir" in *core-splashscreen*) rm -rf "$dir/res/values-v31" ;; esac
    find "$dir/res" -path '*/res/values/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
cp -r src/main/assets/. "$CAP/assets/native-bridge.js" target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ \
    -J target/generated-sources/aapt --extra-packages "$packages"
# The app's own R.java stays: public.xml pins its ids.
rm target/generated-sources/aapt/ir/torvonia/shop/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_custom_package=ir.torvonia.shop
PROPS
