#!/usr/bin/env bash
# Run by pom.xml at generate-sources with the build directory as its argument. It writes the
# greenDAO classes from src/main/greendao/Schema.java, unpacks the AARs that the dependency plugin
# copied (their classes onto the class paths: aar/main into classes, aar/test into test-classes)
# and has aapt write R.java for the app and each library package, and the resources apk that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
gen=$target/generated-sources
rm -rf "$gen/greendao" "$gen/r" "$target/aar/unpacked"
mkdir -p "$gen/greendao" "$gen/r" "$target/aar/unpacked" "$target/classes" "$target/test-classes"

java -cp "$target/generator/*" src/main/greendao/Schema.java "$gen/greendao" > /dev/null

res=(-S src/main/res)
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target"/aar/"$scope"/*.aar; do
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
    [ "$scope" = main ] || continue
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
