#!/usr/bin/env bash
# Makes the R classes and the resource package (.ap_) that Robolectric loads.
# Run by the app module's build from app/: aapt.sh <libs-aars-dir> <gen-dir> <ap_-file>
set -euo pipefail
aars=$1 gen=$2 apk=$3
framework=/usr/share/android-framework-res/framework-res.apk
# The app packages whose R the code imports (entities keeps its own R.java from the first commit).
app_pkgs="com.beltalia.emismobile.appointments:com.beltalia.emismobile.authenticationmanager:com.beltalia.emismobile.carerecord:com.beltalia.emismobile.framework:com.beltalia.emismobile.templates:com.beltalia.emismobile.resources"
res_args=() pkgs=$app_pkgs
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
rm -rf "$gen" && mkdir -p "$gen" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res_args[@]}" \
  $( [ -d ../src/main/assets ] && echo "-A ../src/main/assets") -I "$framework" -J "$gen" -F "$apk" --extra-packages "$pkgs"
