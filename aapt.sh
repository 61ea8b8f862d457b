#!/usr/bin/env bash
# Puts the support AARs' classes on the class path and makes R and the packaged resources with aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    # androidx.test's AARs come with Robolectric and belong to the tests only.
    case "$aar" in */androidx.test*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    mkdir -p "$classes"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes"; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# Robolectric reads the manifest and the packaged resources from this file on the test class path.
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
