#!/bin/bash
set -e
cd "$(dirname "$0")"
out=target/generated-sources/r; mkdir -p $out target/test-classes/com/android/tools
res=(-S src/main/res); pk=":cn.kt.baselib"
for f in target/aar/*.aar; do d=${f%.aar}; [ -d "$d" ] || { mkdir -p "$d"; unzip -q -o "$f" -d "$d"; }; done
for d in target/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pk="$pk:$p"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $out --extra-packages "${pk#:}" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.velrero.user
P
