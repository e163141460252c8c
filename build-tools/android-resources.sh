#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AndroidX AARs that maven-dependency-plugin copied to
# target/aar/<scope>/ (their classes onto the compile or test class path; of the DJI SDK's AAR only its
# packer installer), then links the app's resources together with theirs using Debian's aapt against
# Android's framework-res.apk. It writes R for the app and each library (target/generated-sources/aapt),
# the resource package that Robolectric loads (target/resources.ap_, with the assets) and Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
res=()
pkgs=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  d="$T/aar-x/$(basename "$aar" .aar)"
  case "$(basename "$aar")" in dji-sdk-*)
    # Only the packer installer (com.secneo.sdk); stubs/dji stands in for the rest of the SDK.
    unzip -qo "$aar" classes.jar -d "$d"
    unzip -qo "$d/classes.jar" 'com/secneo/sdk/*' -d "$T/classes"
    continue
  esac
  unzip -qo "$aar" -d "$d"
  out="$T/classes"
  [ "$scope" = test ] && out="$T/test-classes"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt 10 rejects <id name="x"/> in values files.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # The project holds its own androidx.recyclerview.R.
    [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ] && pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FW" --extra-packages "$extra" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cytevan.dronemapper
PROPS
