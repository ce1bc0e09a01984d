#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes, makes R for the app and every library with Debian's
# aapt, and writes the test config that Robolectric reads from the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither the <id name="…"/> shorthand nor android:lStar (framework-res 29 lacks
    # it): the latter becomes a plain float attr, so R.styleable.*_android_lStar still exists.
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra" \
  -S src/main/res "${res[@]}"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=evbetix.android.apps.adb_mouse
PROPERTIES
