#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to this module's output,
# their res/ folders and the app's own go to Debian's aapt, which writes R for the app and for
# every library package, and the resource package (target/app.ap_) that Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
# Nothing to do when no input changed since the last run.
if [ -f $T/app.ap_ ] && [ -z "$(find ../src/main/res ../src/main/AndroidManifest.xml ../src/main/assets $T/aar aapt.sh -newer $T/app.ap_ 2>/dev/null | head -n 1)" ]; then
  exit 0
fi
rm -rf $T/aars $T/generated-sources/r
mkdir -p $T/aars $T/classes $T/generated-sources/r
res=() pkgs=()
for a in $T/aar/*.aar; do
  d=$T/aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
assets=()
if [ -d ../src/main/assets ]; then assets=(-A ../src/main/assets); fi
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
