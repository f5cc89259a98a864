#!/bin/bash
# Generates R (app, AARs, SDK) and the resource apk with Debian's aapt, and the
# test_config.properties through which Robolectric reads them.
# Usage: gen-r.sh <build directory> <classes directory>
set -e
base="$(cd "$(dirname "$0")/.." && pwd)"
out="$1"
classes="$2"
mkdir -p "$classes"
# AARs are copied as group.artifact.aar; names without the group are left from older builds
for f in "$out"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  case "$n" in *.*) ;; *) rm -rf "$f" "$out/aar/$n" ;; esac
done
for f in "$out"/aar-files/*.aar; do
  d="$out/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$classes" && jar xf "$j")
    done
  fi
done
rm -rf "$classes/META-INF"
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S "$base/src/main/res")
packages=com.bririrex.beltetix.app.sdk
for aar in "$out"/aar/*/; do
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
mkdir -p "$out/generated-sources/r" "$out/r-config/com/android/tools"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" "${assets[@]}" \
  -J "$out/generated-sources/r" --extra-packages "$packages" \
  -F "$out/resources.ap_"
cat > "$out/r-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.fennera.gazer
PROPS
