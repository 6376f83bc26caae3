#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, merges their classes for the class paths,
# and runs Debian's aapt to make R.java and the resource package that Robolectric loads.
# Usage: aar.sh <project dir> <app package>
set -euo pipefail
base=$1 pkg=$2 t=$1/target
rm -rf "$t/aar" "$t/aar-classes" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-classes/main" "$t/aar-classes/test" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for kind in main test; do
  for aar in "$t/aars/$kind"/*.aar; do
    name=$(basename "$aar" .aar) dir=$t/aar/$name
    if [[ ! -d $dir ]]; then
      unzip -q -o "$aar" -d "$dir"
      if [[ $kind == main ]]; then
        [[ -d $dir/res ]] && res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [[ -f $jar ]] && unzip -q -o "$jar" -d "$t/aar-classes/$kind"
    done
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
