#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes on the class path, makes R and the resources apk with Debian's aapt, and writes the
# config that tells Robolectric where the manifest and the resources are.
set -euo pipefail
res=(-S src/main/res)
pkgs=""
for kind in main test; do
  dest=target/classes
  [ "$kind" = test ] && dest=target/test-classes
  mkdir -p "$dest"
  for aar in target/aar/"$kind"/*.aar; do
    [ -f "$aar" ] || continue
    d=target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ ! -f "$jar" ] || unzip -qo "$jar" -d "$dest"
    done
    if [ "$kind" = main ] && [ -d "$d/res" ]; then
      # Debian's aapt rejects <id name="x"/>
      find "$d/res" -path '*values*' -name '*.xml' \
        -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$d/res")
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "${pkgs#:}" -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=info.fm24.efcon.efcon
EOF
