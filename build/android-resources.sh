#!/usr/bin/env bash
# Unpacks the AARs and the viewpagerindicator apklib, runs aapt for the R classes and the
# resource table, and writes Robolectric's test_config.properties. Called by pom.xml.
set -euo pipefail
T="$1"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/test-config/com/android/tools"
res_args=()
for f in "$T"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  d="$T/aar/$name"
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  dest="$T/classes"
  case "$name" in androidx.test*) dest="$T/test-classes" ;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
done
if [ ! -d "$T/apklib" ]; then
  unzip -qo "$T/aar-files/viewpagerindicator.apklib" -d "$T/apklib" -x 'libs/*'
  # IcsLinearLayout narrows a method that SDK 35 made protected; the app uses neither indicator built on it.
  rm "$T"/apklib/src/com/viewpagerindicator/{IcsLinearLayout,IconPageIndicator,TabPageIndicator}.java
fi
res_args+=(-S "$T/apklib/res")
pkgs=com.solrafen.snappii:com.viewpagerindicator
for d in "$T"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] && [ -d "$d/res" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pkgs"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
