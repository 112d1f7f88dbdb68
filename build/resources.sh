#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths (target/classes, or target/test-classes for the AARs
# that only the tests bring) and runs aapt: R.java for the app and every library package whose
# code reads its own R, and the resource apk that Robolectric loads (with the app's assets
# and the AARs').
# Arguments: project dir, target dir, framework-res.apk.
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, classes dir
    local dir=$aars/x/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # unzip's 11 only says that the jar has no META-INF to leave out
        [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }
    done
    return 0
}

res=(-S "$base/src/main/res")
# The first -A wins a clash, as the leftmost -S does: the app's assets go first.
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
packages=()
for aar in "$aars"/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$aars/x/$(basename "$aar" .aar)
    # androidx res re-declare support 28's attributes: aapt refuses them; the support res hold the same names.
    case $(basename "$aar") in androidx.*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
    [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$aars"/test/*.aar; do
    [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res[@]}" "${assets[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
