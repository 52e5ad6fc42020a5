#!/usr/bin/env bash
# Makes the androidx AARs that maven-dependency-plugin copied into target/aars usable in a plain JVM
# build: classes.jar (and libs/*.jar) of main AARs go to target/classes, of test-only AARs to
# target/test-classes; Debian's aapt builds the resource table from src/main/res, src/main/assets and
# every main AAR's res, with the library R classes (the app's R.java is hand-written and checked
# against aapt's ids); Robolectric's test_config.properties points at them. Also makes the stand-in
# server's self-signed certificate (stubs/Server.java) and a trust store holding it.
set -euo pipefail
T=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aars/exploded R=$T/aars/r GEN=$T/generated-sources/aar-r
rm -rf "$X" "$R" "$GEN"
mkdir -p "$X" "$R" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
RES=() PKGS=()
for kind in main test; do
  out=$T/classes; [ $kind = main ] || out=$T/test-classes
  for aar in "$T"/aars/$kind/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ $kind = main ] || continue
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # aapt v1 knows neither aapt2's <id name="x"/> nor android:lStar (framework-res is API 29).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    RES+=(-S "$d/res")
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -F "$T/resources.apk" -J "$R" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"

APP=com/selvenia/meditationtimer/R.java
missing=$(comm -23 <(grep -o 'int [a-z_]* = [0-9]*' "src/main/java/$APP" | awk '{ print $2, $4 }' | sort) \
  <(grep -o 'int [a-z_]*=0x[0-9a-f]*' "$R/$APP" | tr '=' ' ' | while read -r _ n v; do echo "$n $((v))"; done | sort))
if [ -n "$missing" ]; then
  echo "aapt gave other ids than R.java's (pin them in res/values/public.xml): $missing" >&2
  exit 1
fi
(cd "$R" && find . -name R.java ! -path "./$APP" -exec cp --parents {} "$GEN" \;)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.selvenia.meditationtimer
PROPS

if [ ! -f "$T/trust.p12" ]; then
  keytool -genkeypair -keystore "$T/stub.p12" -storepass changeit -alias stub -keyalg RSA -validity 3650 \
    -dname CN=meditation.example -ext san=dns:meditation.example,dns:meditation-sync.example,dns:localhost
  keytool -exportcert -keystore "$T/stub.p12" -storepass changeit -alias stub -file "$T/stub.crt"
  keytool -importcert -noprompt -keystore "$T/trust.p12" -storepass changeit -alias stub -file "$T/stub.crt"
fi
