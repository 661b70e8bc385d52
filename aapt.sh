#!/usr/bin/env bash
# Run by the pom (generate-sources) in target/: unpacks the aar dependencies that Maven copied
# into aar/main and aar/test, puts their classes beside the app's (test ones beside the tests'),
# makes R and resources.ap_ with Debian's aapt, and writes the test_config.properties through
# which Robolectric finds the app's manifest and resources.
# Usage: bash ../aapt.sh PROJECT_DIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1 framework=$2
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=() pkgs=()
for kind in main test; do
  out=classes; [ $kind = test ] && out=test-classes
  for aar in aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=aar/x/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
    if [ $kind = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.xczczdy\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
