#!/usr/bin/env bash
# Puts the support library's AARs (copied by maven-dependency-plugin into target/aars) on the class
# paths, builds the resources with aapt (R.java for the app and the library packages, and the resource
# apk), and writes the test config that makes Robolectric load that apk.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
ress=() pkgs=()
for f in $(find $t/aars -name '*.aar'); do
    [ -d "${f%.aar}" ] || unzip -qo "$f" -d "${f%.aar}"
done
for aar in $(find $t/aars -name AndroidManifest.xml -printf '%h\n' | sort); do
    # androidx.test (Robolectric's) goes on the test class path only
    case "$aar" in */androidx/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    case "$aar" in */androidx/*) continue ;; esac
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        ress+=(-S "$aar/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${ress[@]}" \
    --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
root=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.sybetra.development.calendarsnooze
EOT
