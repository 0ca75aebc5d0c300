#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res into
# target/aar-res) and runs Debian's aapt over the app's and the libraries' resources: R.java for
# every package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-res $T/classes $T/generated-sources/r src/main/assets
res_args=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../../$aar")
  if [ -f "$dir/classes.jar" ]; then (cd $T/classes && jar xf "../aar-res/$name/classes.jar"); fi
  for lib in "$dir"/libs/*.jar; do
    [ -f "$lib" ] && (cd $T/classes && jar xf "../../$lib")
  done
  rm -rf $T/classes/META-INF/MANIFEST.MF
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 29 reads neither <id name="x"/>, format= on android: attrs, nor "@id/" to a new id.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
      's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  fi
done
packages+=(com.hannesdorfmann.swipeback)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res \
  "${res_args[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
