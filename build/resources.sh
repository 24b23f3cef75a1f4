#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}, rewrites their aapt2 resources for
# aapt v1, and links them with src/main/res into R classes and the resource package Robolectric reads.
set -euo pipefail
target=$1
framework=$2
aars=$target/aar
classes=$target/classes
test_classes=$target/test-classes
gen=$target/generated-sources/r
mkdir -p "$classes" "$test_classes" "$gen"

# Unpacks one AAR into aar/x/NAME and its jars into the given class folder, once.
unpack() {
    local aar=$1 into=$2 name
    name=$(basename "$aar" .aar)
    local dir=$aars/x/$name
    [ -f "$dir/.done" ] && return 0
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither aapt2's <id/> nor API 31 qualifiers
        rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v3[0-9]*-*
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
            -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' \
            -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    fi
    touch "$dir/.done"
}

for aar in "$aars"/main/*.aar; do unpack "$aar" "$classes"; done
for aar in "$aars"/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$test_classes"; done

res_args=(-S src/main/res)
packages=()
for aar in "$aars"/main/*.aar; do
    dir=$aars/x/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" \
    --extra-packages "$extra" -J "$gen" -F "$target/app.ap_"
