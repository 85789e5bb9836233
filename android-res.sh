#!/bin/bash
# Takes the AARs' classes onto the class path and runs aapt over the app's res and the AARs' res:
# R sources, the resource package and Robolectric's test_config.properties.
# Usage: android-res.sh <build dir> <framework-res.apk>
set -e
BUILD=$1
FRAMEWORK=$2
ROOT=$(cd "$(dirname "$0")" && pwd)
AAR_DIR=$BUILD/aar
mkdir -p "$AAR_DIR" "$BUILD/classes" "$BUILD/generated-sources/r" "$BUILD/assets"
RES_ARGS=()
for aar in $(ls "$BUILD"/aars/*.aar | sort); do
	name=$(basename "$aar" .aar)
	dest=$AAR_DIR/$name
	if [ ! -f "$dest/.done" ] || [ "$aar" -nt "$dest/.done" ]; then
		rm -rf "$dest"
		mkdir -p "$dest"
		unzip -q -o "$aar" -d "$dest"
		if [ -f "$dest/classes.jar" ]; then
			unzip -q -o "$dest/classes.jar" -d "$BUILD/classes" -x 'META-INF/*' || [ $? -eq 11 ]
		fi
		for jar in $(ls "$dest"/libs/*.jar 2>/dev/null); do
			unzip -q -o "$jar" -d "$BUILD/classes" -x 'META-INF/*' || [ $? -eq 11 ]
		done
		touch "$dest/.done"
	fi
	if [ -d "$dest/res" ]; then
		RES_ARGS+=(-S "$dest/res")
	fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
	-S "$ROOT/src/main/res" "${RES_ARGS[@]}" \
	--extra-packages android.support.design:android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview:android.support.v7.cardview:android.support.coordinatorlayout:android.support.transition:android.support.mediacompat:android.support.compat \
	-J "$BUILD/generated-sources/r" -A "$BUILD/assets" -F "$BUILD/resources.ap_"
mkdir -p "$BUILD/classes/com/android/tools"
cat > "$BUILD/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$BUILD/resources.ap_
android_custom_package=chat.colombia
PROPS
