#!/usr/bin/env bash
# Run by Maven (generate-sources), after it copied the AARs to target/aars. Maven puts no AAR on a
# class path, so each AAR's classes go to target/classes. Debian's aapt links the app's resources
# with theirs into target/app.ap_, the resource table that Robolectric loads, and writes the R of
# each library package; src/main/java/com/dordatia/app/R.java stays the app's R.
set -euo pipefail
t=target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
  if [ -d "$d/res" ]; then
    # This aapt reads <item type="id" name="x"/> but not <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
# --custom-package writes the linked R under a library package, so no second com.dordatia.app.R
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/app.ap_" -J "$t/generated-sources/r" \
  --custom-package "${pkgs[0]}" --extra-packages "$extra"
