#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR to target/aars/<scope>/<groupId>.<artifactId>.aar. It
#  1. unpacks each AAR and extracts its classes.jar (and libs/*.jar) into target/classes
#     -- test-scoped AARs (androidx.test:monitor, ...) into target/test-classes --
#     which is how AAR classes get onto Maven's compile and test class paths;
#  2. runs aapt (v1) over the app's res and every non-test AAR's res to generate R.java for
#     the app package and each library package, and to package resources + assets + manifest
#     into target/resources.ap_, the APK that Robolectric loads (binary resources mode).
# usage: android-res.sh <basedir> <build-dir> <framework-res.apk>
set -euo pipefail
base=$1 out=$2 framework=$3

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

unzip_to() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
gen=$out/generated-sources/r
exploded=$out/aars-exploded
rm -rf "$gen" "$exploded" "$out/resources.ap_"
mkdir -p "$out/classes" "$out/test-classes" "$gen" "$exploded"

res_args=(-S "$base/src/main/res")   # aapt: leftmost -S wins, so the app's res come first
pkgs=()
shopt -s nullglob
for aar in "$out"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$exploded/$scope/$(basename "$aar" .aar)
  unzip_to "$aar" "$dir"
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip_to "$jar" "$dest"; done
  [ "$scope" = test ] && continue
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && pkgs+=("$pkg")
done
pkg_args=()   # R.java for each library package, with the app's final ids
[ ${#pkgs[@]} -gt 0 ] && pkg_args=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")

asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" "${pkg_args[@]}" \
  -J "$gen" -F "$out/resources.ap_"
