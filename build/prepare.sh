#!/usr/bin/env bash
# Lays out what Maven can't: every AAR's classes.jar beside the jars in target/deps, R and the resource APK from
# Debian's aapt over the app's res and every AAR's res in one table, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$(realpath "${1:-target}")
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/robolectric-config/com/android/tools"
res=(-S src/main/res)
for a in "$t"/deps/*.aar; do
  n=$(basename "$a" .aar)
  d="$t/aar/$n"
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
  [ -f "$d/classes.jar" ] && cp -u "$d/classes.jar" "$t/deps/$n.jar"
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.media:com.google.android.material:com.google.android.exoplayer2.ui:androidx.recyclerview:androidx.transition:androidx.viewpager2:androidx.coordinatorlayout \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
root=$(pwd)
cat > "$t/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.zenvarel.exoplayer2.demo
PROPS
