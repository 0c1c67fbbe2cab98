#!/usr/bin/env bash
# Unpacks the AARs Maven copied, puts their classes on the class path, and runs Debian's aapt to make
# com.bteam.app.mixmusic.R, the libraries' R classes and the resource package Robolectric loads.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
unpack() {  # $1: folder of .aar files, $2: classes folder
    local aar name
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        if [ ! -d "$target/aar/$name" ]; then
            mkdir -p "$target/aar/$name"
            unzip -qo "$aar" -d "$target/aar/$name"
        fi
        mkdir -p "$2"
        [ -f "$target/aar/$name/classes.jar" ] && unzip -qo "$target/aar/$name/classes.jar" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || true
    done
}
unpack "$target/aar-main" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res_args=()
packages=()
for aar in "$target"/aar-main/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
gen="$target/generated-sources/r"
mkdir -p "$gen" "$base/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/mixmusic.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/mixmusic.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.bteam.app.mixmusic
PROPS
