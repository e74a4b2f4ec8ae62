#!/bin/bash
# Links the app's resources and every unpacked AAR's with Debian's aapt (v1) into R classes and
# <build dir>/resources.ap_, puts the AARs' classes where javac and surefire see them, and writes the
# config through which Robolectric finds the resources.
# Usage: android-res.sh <project dir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; framework=$3
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(); packages=()
for file in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$file" .aar)"
    [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done
for aar in "$target"/aar/*/; do
    case "$(basename "$aar")" in monitor-*) dest="$target/test-classes" ;; *) dest="$target/classes" ;; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$dest"
    done
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        # aapt v1 rejects <id name="x"/> in values files
        find "$aar"res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$aar"res)
    fi
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
packages+=(ru.zenmevan.vk.mainuti)   # the framework reads its styleables through its own R
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -f "$target/resources.ap_"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" "${assets[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.zenmevan.angiocode
PROPS
