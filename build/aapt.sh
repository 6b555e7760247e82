#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class path
# (target/classes), links the app's and the libraries' resources with Debian's aapt into R classes
# and target/resources.ap_, and writes BuildConfig. Called by the pom at generate-sources.
set -e
PKG=$1; CODE=$2; NAME=$3
T=target
mkdir -p $T/aars $T/classes $T/generated-sources/r
RES=""; EXTRA=""
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aars/$n
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && unzip -qo "$OLDPWD/$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*.jar' 2>/dev/null || true)
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd $T/classes && jar xf "$OLDPWD/$j" && rm -rf META-INF)
    done
    touch "$d/.done"
  fi
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && EXTRA="$EXTRA:$p"
done
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "${EXTRA#:}"
B=$T/generated-sources/r/$(echo "$PKG" | tr . /)
mkdir -p "$B"
cat > "$B/BuildConfig.java" <<JAVA
package $PKG;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$PKG";
  public static final int VERSION_CODE = $CODE;
  public static final String VERSION_NAME = "$NAME";
}
JAVA
