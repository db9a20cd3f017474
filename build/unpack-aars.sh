#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources, from the project root, after maven-dependency-plugin
# has copied the AARs to TARGET/aars. Usage: unpack-aars.sh TARGET TEST_CONFIG_DIR
#  1. puts each AAR's classes.jar and libs/*.jar into TARGET/classes (Maven puts no AAR on a class path);
#  2. runs aapt on the app's res (first, so it wins) and the res of each AAR that has some: R.java for
#     com.welleBex and the libraries' packages in TARGET/generated-sources/r, the binary resources and the
#     assets in TARGET/resources.ap_;
#  3. writes com/android/tools/test_config.properties, from which Robolectric reads the manifest, the
#     .ap_ and the R package.
set -euo pipefail

target=$1
config_dir=$2
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aars-unpacked

rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
	dir=$unpacked/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		if [ -f "$jar" ]; then
			unzip -q -o "$jar" -d "$target/classes"
		fi
	done
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
	fi
done

extra_packages=$(IFS=:; echo "${packages[*]}")
echo "aapt: R for com.welleBex and $extra_packages"
aapt package -f -m --auto-add-overlay --no-crunch \
	-M src/main/AndroidManifest.xml -I "$framework" \
	"${res_args[@]}" -A src/main/assets \
	--extra-packages "$extra_packages" \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$config_dir/com/android/tools"
cat > "$config_dir/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.welleBex
PROPS
