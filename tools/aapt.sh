#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aars (classes onto the class path, res/ to aapt) and runs
# Debian's aapt: R for the app, the library and each AAR package, plus the resource package Robolectric loads.
set -euo pipefail
T=$1; FW=$2; B=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/aars-x" "$T/classes" "$T/test-libs" "$T/generated-sources/r"
RES=(); PKGS=(com.jalnetra.wearlibrary com.jalnetra.mailproviderapi)
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aars-x/$n"
  [ -d "$d" ] || { mkdir -p "$d"; unzip -q -o "$aar" -d "$d"; }
  case "$n" in
    monitor-*|espresso-*) dest="$T/test-libs" ;;
    *) dest="$T/classes"
       if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
       PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)") ;;
  esac
  if [ -f "$d/classes.jar" ] && [ ! -f "$d/.unpacked-$(basename "$dest")" ]; then
    unzip -q -o "$d/classes.jar" -d "$dest"; touch "$d/.unpacked-$(basename "$dest")"
  fi
done
rm -f "$T/resources.ap_"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
  -A "$B/src/main/assets" -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
