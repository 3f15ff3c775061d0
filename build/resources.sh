#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: puts each AAR's classes on the class path,
# packages the manifest and every resource into an apk with aapt, writes the libraries' R classes
# and tells Robolectric where the apk and the manifest are.
# Usage: resources.sh TARGET_DIR (run from the project's root).
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
r_dir=$target/generated-sources/r
mkdir -p "$target/classes" "$r_dir"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt1 knows no <id name=…/> in values, nor android:lStar, which the API 29
        # framework-res lacks.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>##g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$r_dir" --extra-packages "$extra" \
    -F "$target/velnelio.apk"
# The app keeps its own R, src/main/java/com/velnelio/R.java.
rm -f "$r_dir/com/velnelio/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/velnelio.apk
android_custom_package=com.velnelio
EOF
