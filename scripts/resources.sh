#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aars holds (classes into target/classes, resources
# beside them), fixes what Debian's aapt 1 can't read, and makes with aapt the R classes of the app and of the
# libraries (target/generated-sources/r) and the resource table that Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
gen=$out/generated-sources/r
rm -rf "$out/aar" "$gen"
mkdir -p "$out/aar" "$out/classes" "$gen" "$out/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*' 2>&1 | { grep -v '^caution: excluded' || true; }
    done
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # The first commit holds these two R classes with their numbers: aapt doesn't make them again.
    case "$package" in androidx.recyclerview|com.google.android.play.core.client) ;; *) packages+=("$package") ;; esac
    if [ -d "$dir/res" ]; then
        rm -rf "$dir"/res/*-v3[1-9]* "$dir"/res/*-v[4-9][0-9]* "$dir"/res/*watch*
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
        res+=(-S "$dir/res")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=mic.app.gastosdiarios_clasico
PROPERTIES
