#!/usr/bin/env bash
# Run by Maven (process-resources): unpacks the AndroidX AARs that maven-dependency-plugin copied
# to target/aar onto the class paths, packages the app's resources with aapt and tells Robolectric
# where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/r-src"
mkdir -p "$t/aar-x" "$t/r-src" "$t/classes" "$t/test-classes/com/android/tools"
res_args=()
packages=()
for scope in compile test; do
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    for aar in "$t/aar/$scope"/*.aar; do
        d=$t/aar-x/$scope/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        if [ "$scope" = compile ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
            if [ -d "$d/res" ]; then
                values=$d/res/values/values.xml
                if [ -f "$values" ]; then
                    # API 29's framework has no android:lStar, and aapt1 reads only the long form of ids.
                    sed -i -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
                        -e 's/android:lStar/android_lStar/g' \
                        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$values"
                fi
                res_args+=(-S "$d/res")
            fi
        fi
    done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.ap_" -J "$t/r-src" --extra-packages "$extra"
# The app keeps its hand-written R class.
rm -f "$t/r-src/com/example/R.java"
find "$t/r-src" -name R.java > "$t/r-src/sources.txt"
javac -nowarn -encoding UTF-8 -d "$t/classes" @"$t/r-src/sources.txt"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.example
PROPS
