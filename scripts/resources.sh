#!/usr/bin/env bash
# Unpacks the AndroidX and Fresco AARs (copied to target/aar by maven-dependency-plugin) into
# target/classes and makes R and the resource table with Debian's aapt over the app's res/ and theirs.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/r" "$out/res"
res_args=()
packages=io.dcloud.uniapp
for aar in "$out"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir="$out/aar-unpacked/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out/classes"; fi
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/res/resources.ap_"
