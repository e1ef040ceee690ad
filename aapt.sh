#!/bin/bash
# Unpacks the support library AARs, puts their classes on the class path and links all resources with aapt.
set -e
T=target
res=(-S src/main/res); pkgs=()
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && (mkdir -p $T/classes && cd $T/classes && unzip -q -o "../../$d/classes.jar" -x 'META-INF/*')
  [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ] && res+=(-S "$d/res") && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.solrafen.snappii\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
# Manifest.java (the C2D_MESSAGE permission name) is part of the sources already
rm -f $T/generated-sources/r/com/solrafen/snappii/Manifest.java
