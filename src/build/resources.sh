#!/bin/bash
# Does what Gradle's Android plugin would: fetches Capacitor's Android sources from npm, unpacks
# the AARs that Maven copied into target/aar (classes into target/classes), and compiles all the
# resources with Debian's aapt into target/app.ap_ (read by Robolectric) and R classes in target/gen.
set -e
cd target
[ -d package ] || tar xzf "$(npm pack -q @capacitor/android@7.6.10)"
cap=package/capacitor/src/main
res=() pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'; done
  [ -d "$d/res" ] && res+=(-S "$d/res") && find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# Debian's framework-res is API 29; core 1.15 needs android:lStar (API 31), declared here at its id.
mkdir -p lstar/res/values
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/attrs.xml
aapt p -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk
mkdir -p gen
aapt p -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res -S $cap/res "${res[@]}" -A $cap/assets \
  -I lstar.apk -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F app.ap_
