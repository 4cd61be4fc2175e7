#!/usr/bin/env bash
# Run by the Maven build in generate-sources: unpacks the AARs that Maven copied onto the class
# paths, merges the assets, and makes R and the resource APK with Debian's aapt.
# Arguments: the build directory, Capacitor's Android library folder, framework-res.apk.
set -euo pipefail
target=$1 capacitor=$2 framework=$3
cd "$(dirname "$0")"
res=(-S src/main/res -S "$capacitor/src/main/res")
packages=com.getcapacitor.android
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/assets"
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    classes="$target/classes"
    if [[ $aar == */test/* ]]; then
        [[ -f $target/aar/main/$name.aar ]] && continue
        classes="$target/test-classes"
    fi
    dir="$target/aar/unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [[ -d $dir/res && $classes == "$target/classes" ]]; then
        # Debian's aapt takes <item type="id" name="x"/> but not <id name="x"/>
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
cp -r "$capacitor/src/main/assets/." "$target/assets/"
[[ -d src/main/assets ]] && cp -r src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I "$framework" "${res[@]}" -A "$target/assets" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
