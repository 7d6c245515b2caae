#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aar, their
# classes into target/classes, and links the app's, Capacitor's and the AARs' resources and assets with
# Debian's aapt into the resource apk that Robolectric loads, with an R class for each library package.
set -euo pipefail
top=$(pwd); t=$top/target; cap=$top/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
res=(-S "$top/src/main/res" -S "$cap/res"); pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$t/classes" && jar xf "$j"); done
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar: rewrite both.
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g;
      s#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
cp -r "$cap/assets/." "$top/src/main/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$pkgs"
rm "$t/generated-sources/r/cn/rennovo/app/R.java"   # the app's own R.java is committed
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.rennovo.app\n' \
  "$top/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
