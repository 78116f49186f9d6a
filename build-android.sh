#!/usr/bin/env bash
# Puts the support library's AARs on the class path and makes R: unzips each AAR that
# maven-dependency-plugin copied to target/aar, unzips its classes.jar into target/classes,
# and runs aapt over the app's res and assets and each AAR's res.
set -eu
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -qo "$aar" -d "$d"; fi
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $t/classes || [ $? -eq 11 ]; }
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app.apk
