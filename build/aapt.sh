#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, resources for aapt) and makes R and R2 with Debian's aapt.
# Usage: build/aapt.sh AAR_DIR BUILD_DIR
set -e
aars=$1; out=$2
res=(); pkgs=com.elrato.messenger
for a in "$aars"/*.aar; do
  d="$out/aar-x/$(basename "$a" .aar)"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"; fi
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out/classes" || [ $? = 11 ]; fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/app.ap_" --extra-packages "$pkgs"
r="$out/generated-sources/r/com/elrato/messenger"
sed 's/public final class R {/public final class R2 {/' "$r/R.java" > "$r/R2.java"
