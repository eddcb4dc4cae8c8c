#!/usr/bin/env bash
# Build helper (run by Maven in generate-sources): fetches Capacitor from npm, puts the AARs' classes on the
# class path, and has Debian's aapt merge all res into R sources and the resource apk Robolectric loads.
set -euo pipefail
cd target
[ -d package ] || { npm pack -q @capacitor/android@9.1.0 >/dev/null; tar xzf capacitor-android-9.1.0.tgz; }
cap=package/capacitor/src/main
res=(-S ../src/main/res -S $cap/res) pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf assets r && mkdir -p assets r && cp -r $cap/assets/. ../src/main/assets/. assets
aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml \
  "${res[@]}" -A assets --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -J r -F resources.ap_
