#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and generates R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-res" "$t/generated-sources/r"
res_args=() packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar -d "$t/aar-res/$name"
    unzip -qo "$t/aar-res/$name/classes.jar" -d "$t/classes" -x 'META-INF/*' 2> /dev/null || [ $? = 11 ]
    if unzip -Z1 "$aar" | grep '^res/.*/.' > /dev/null; then
        unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$t/aar-res/$name"
        res_args+=(-S "$t/aar-res/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar-res/$name/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$t"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    unzip -p "$aar" classes.jar > "$t/aar-res/test.jar"
    unzip -qo "$t/aar-res/test.jar" -d "$t/test-classes" -x 'META-INF/*' 2> /dev/null || [ $? = 11 ]
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valvotia.astrofullalbum
PROPS
