# Unpacks the AAR dependencies, links the app's and their resources with Debian's aapt
# (against framework-res.apk), compiles R and writes Robolectric's test_config.properties.
target=$1; framework=$2
base=$(cd "$target/.." && pwd)
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res"); asset_args=(-A "$base/src/main/assets"); packages=()
while read -r line; do
    aar=$(grep -o '/[^ ]*\.aar' <<<"$line") || continue
    case "$line" in *:test:*|*:test\ *) scope=test ;; *) scope=main ;; esac
    dir="$target/aar/$scope/$(basename "$aar" .aar)"
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
    [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
    out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
done < "$target/aars.txt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" "${asset_args[@]}" -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/app.ap_"
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name '*.java')
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.nortetec.zumbastudent
PROPS
