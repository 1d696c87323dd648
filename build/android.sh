#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths, then makes the R
# classes and the resource package with aapt, and tells Robolectric where that package is.
# Usage: android.sh <target dir> <framework-res.apk>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=$2

res_dirs=(-S "$root/src/main/res")
packages=()
# main AARs go to the main output (compile and test class paths), test AARs to a folder that
# surefire adds to the tests' class path (in test-classes it would scan them for tests).
for kind in main test; do
    out="$target/classes"
    [ "$kind" = test ] && out="$target/test-aar-classes"
    mkdir -p "$out"
    for aar in "$target/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$out" && jar xf "$jar")
        done
        if [ "$kind" = main ]; then
            [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res_dirs+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi
        fi
    done
done

gen="$target/generated-sources/r"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${res_dirs[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=tw.com.teltenix.rs232toble
EOF
