#!/usr/bin/env bash
# Build step of pom.xml (generate-sources): unpacks the AAR dependencies that Maven copied to
# target/aar (main) and target/aar-test (tests only), puts their classes on the class paths,
# runs Debian's aapt for R and the resources package, and writes Robolectric's test config.
set -euo pipefail
target="$1"
base="$(pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() { # $1 = folder of copied AARs, $2 = classes folder
    mkdir -p "$2"
    for aar in "$1"/*/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar-unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
        done
        echo "$dir"
    done
}
main_aars=$(unpack "$target/aar" "$target/classes")
unpack "$target/aar-test" "$target/test-classes" >/dev/null

args=(-S "$base/src/main/res")
assets=(-A "$base/src/main/assets")
packages=()
for dir in $main_aars; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${args[@]}" "${assets[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"

config="$target/test-classes/com/android/tools/test_config.properties"
mkdir -p "$(dirname "$config")"
cat > "$config" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cytavex.cdmwizard
PROPS
