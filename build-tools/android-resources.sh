#!/usr/bin/env bash
# Joins the support libraries' AARs into the build and makes R with Debian's aapt:
# each AAR's classes go to target/classes, its res/ is handed to aapt with its package in --extra-packages,
# and the resource apk is named to Robolectric through com/android/tools/test_config.properties.
set -euo pipefail
base="$1"
out="$2"
ex="$out/aar-exploded"
rm -rf "$ex"
mkdir -p "$ex" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=()
pkgs=()
for aar in "$out"/aar/*.aar; do
  dir="$ex/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$out/classes/META-INF"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own com.talvotra.fixi.Manifest (src/main/java) holds the permission constant aapt would generate again.
rm -f "$out/generated-sources/r/com/talvotra/fixi/Manifest.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.talvotra.fixi
PROPS
