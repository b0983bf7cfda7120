#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs were copied into target/aar:
# puts their classes into target/classes, makes R and target/resources.ap_ with aapt,
# and builds the JNI library ibisWorks into target/native. $1 is the JDK's home.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/native $t/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name="x"/> form
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -f "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -f $t/classes/META-INF/MANIFEST.MF
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o $t/native/libibisWorks.so src/main/cpp/ibisWorks.c
