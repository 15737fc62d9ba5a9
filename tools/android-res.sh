#!/usr/bin/env bash
# Build step for Maven (pom.xml, phase generate-sources): unpacks the AARs that
# maven-dependency-plugin copied into target/aars, puts their classes on the class paths,
# links the resources with Debian's aapt into target/resources.apk and the library R classes,
# and writes Robolectric's test_config.properties.
set -euo pipefail
base=$1
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
app_package=uk.co.telretro.tiltshiftcalccompose

rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"

for scope in compile test; do
    dest=$t/classes
    [ "$scope" = test ] && dest=$t/test-classes
    for aar in "$t/aars/$scope"/*.aar; do
        dir=$t/aar-unpacked/$scope/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
done

# aapt v1 reads no <id name="x"/>; it takes the older form.
find "$t/aar-unpacked" -path '*/res/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +

# core 1.13.1 uses android:lStar (API 31), which Debian's framework-res (API 29) lacks.
stub=$t/framework-ext
mkdir -p "$stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x0101064c"/>
</resources>
XML
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$t/framework-ext.apk"

res_args=()
packages=()
for dir in "$t/aar-unpacked/compile"/*; do
    [ -d "$dir/res" ] || continue
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

# Its warnings about lStar, which lies past the end of framework-res, are kept in a log.
if ! aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" -I "$t/framework-ext.apk" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.apk" 2> "$t/aapt.log"; then
    cat "$t/aapt.log" >&2
    exit 1
fi

# The app's own R class is the one in src/main/java; its ids are pinned by res/values/public.xml.
mkdir -p "$t/app-r"
mv "$t/generated-sources/r/${app_package//.//}/R.java" "$t/app-r/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=$app_package
PROPS
