#!/usr/bin/env bash
# Run by Maven at generate-sources, once the AARs are copied to target/aars and target/test-aars.
# Puts each AAR's classes on the class path (target/classes, or target/test-classes for the tests'),
# then links the app's res with the libraries' res in one aapt run: R.java for the app and for each
# library package that reads one, and target/resources.ap_, the resources that Robolectric loads.
set -eu
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
for aar in test-aars/*.aar; do
    (cd test-classes && jar xf "../$aar" classes.jar && jar xf classes.jar && rm classes.jar)
done
res=()
packages=()
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$aar" && cd ../../classes && jar xf "../$dir/classes.jar")
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -J generated-sources/r \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
