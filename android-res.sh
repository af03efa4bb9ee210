#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project base directory,
# after maven-dependency-plugin has copied every AAR into target/aars.
#  1. unzips each AAR into target/aars/<name>/, and its classes.jar (and libs/*.jar) into
#     target/classes, so that kotlinc, javac and Surefire see the library classes;
#  2. runs aapt (v1, Debian package "aapt") over the app's res and every AAR's res, which
#     writes the library R classes into target/generated-sources/r and the binary resources
#     that Robolectric loads into target/resources.ap_.
# Needs: aapt, android-framework-res, unzip (apt-get install aapt android-framework-res unzip).
set -euo pipefail
T=target
AARS=$T/aars
CLASSES=$T/classes
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_R_PACKAGE=com.example.ShiCe

mkdir -p "$CLASSES"
res=()
pkgs=()
for aar in "$AARS"/*.aar; do
  d=${aar%.aar}
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    # aapt v1 does not know aapt2's <id name="x"/> shorthand.
    { grep -rlZ --include='*.xml' '<id ' "$d/res" 2>/dev/null || true; } \
      | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    # android:lStar (API 31) is not in Debian's framework-res.apk (API 29).
    { grep -rlZ --include='*.xml' 'android:lStar' "$d/res" 2>/dev/null || true; } \
      | xargs -0 -r sed -i -E '/<attr name="android:lStar"[[:space:]]*\/>/d'
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$CLASSES" -x 'META-INF/MANIFEST.MF'; fi
    done
    touch "$d/.done"
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" --min-sdk-version 26 --target-sdk-version 34 \
  --custom-package "$APP_R_PACKAGE" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$GEN" -F "$T/resources.ap_"
# The app keeps its own R.java (ids pinned by src/main/res/values/public.xml).
rm "$GEN/${APP_R_PACKAGE//.//}/R.java"
