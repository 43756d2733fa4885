#!/usr/bin/env bash
# Maven generate-sources step (run by exec-maven-plugin): turns the unpacked AARs into
#   target/classes/...                      every AAR's classes.jar + libs/*.jar (so javac/kotlinc/surefire see them)
#   target/generated-sources/r/**/R.java    app R (aapt) + one R per library package (from the AAR's R.txt, final ids)
#   target/android/app.ap_                  compiled resources (resources.arsc + res/ + manifest) for Robolectric
#   target/test-classes/com/android/tools/test_config.properties   tells Robolectric where app.ap_ is
set -euo pipefail
TARGET=$1; BASEDIR=$2; PKG=$3; FRAMEWORK=$4
AARS=$TARGET/aars; OUT=$TARGET/android; GEN=$TARGET/generated-sources/r
rm -rf "$OUT" "$GEN" "$AARS"; mkdir -p "$AARS"
for f in "$TARGET"/aar-files/*.aar; do n=$(basename "$f" .aar); unzip -qo "$f" -d "$AARS/$n"; done
 mkdir -p "$OUT/res-filtered" "$OUT/assets" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# framework-res.apk is API 29: resource dirs qualified for newer APIs (-v30 ...) reference framework
# symbols aapt cannot see (android:lStar, @android:color/system_accent1_*), so they are left out.
FRAMEWORK_API=$(aapt dump badging "$FRAMEWORK" | sed -n "s/^sdkVersion:'\([0-9]*\)'/\1/p")

# app resources, staged: aapt 1 knows no res/navigation type, so nav graphs become res/xml and an
# R.navigation class is added to the app R afterwards (same ids), so R.navigation.x keeps compiling.
APPRES=$OUT/app-res; mkdir -p "$APPRES"; cp -r "$BASEDIR/src/main/res/." "$APPRES/"
[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$OUT/assets/"
NAV_NAMES=()
for nd in "$APPRES"/navigation*/; do
  [ -d "$nd" ] || continue
  xd="$APPRES/xml${nd#"$APPRES"/navigation}"; mkdir -p "$xd"
  for f in "$nd"*.xml; do NAV_NAMES+=("$(basename "$f" .xml)"); mv "$f" "$xd/"; done
  rmdir "$nd"
done
if [ ${#NAV_NAMES[@]} -gt 0 ]; then grep -rl '@navigation/' "$APPRES" | xargs -r sed -i 's#@navigation/#@xml/#g'; fi
RES_ARGS=(-S "$APPRES")
EXTRA_PKGS=()
for d in "$AARS"/*/; do
  name=$(basename "$d")
  # classes
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$TARGET/classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$TARGET/classes"; fi; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"
  # resources
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    mkdir -p "$OUT/res-filtered/$name"
    for rd in "$d"/res/*/; do
      q=$(basename "$rd")
      v=$(echo "$q" | grep -o -- '-v[0-9]*$' | tr -d -- '-v' || true)
      if [ -n "$v" ] && [ "$v" -gt "$FRAMEWORK_API" ]; then continue; fi
      cp -r "$rd" "$OUT/res-filtered/$name/"
    done
    RES_ARGS+=(-S "$OUT/res-filtered/$name")
  fi
  if [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
    lp=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$lp" ] && [ "$lp" != "$PKG" ] && EXTRA_PKGS+=("$lp:$d/R.txt")
  fi
done

rm -f "$TARGET"/classes/META-INF/MANIFEST.MF "$TARGET"/classes/META-INF/*.SF "$TARGET"/classes/META-INF/*.RSA "$TARGET"/classes/module-info.class

# AAR res is written for aapt2; make it digestible for aapt 1
perl "$BASEDIR/src/build/aapt2-to-aapt1.pl" "$OUT/res-filtered" "$APPRES"

# manifest: the app's own (no Gradle manifest merging; library placeholders are resolved by declaring
# the component in the app manifest)
cp "$BASEDIR/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK" "${RES_ARGS[@]}" -A "$OUT/assets" \
  -J "$GEN" --output-text-symbols "$OUT" --custom-package "$PKG" \
  -F "$OUT/app.ap_"

# R.navigation for the app (see above)
if [ ${#NAV_NAMES[@]} -gt 0 ]; then
  APP_R="$GEN/${PKG//.//}/R.java"
  { echo "    public static final class navigation {"
    for n in $(printf '%s\n' "${NAV_NAMES[@]}" | sort -u); do
      id=$(awk -v n="$n" '$2=="xml" && $3==n {print $4}' "$OUT/R.txt")
      echo "        public static final int $n = $id;"
    done
    echo "    }"; } > "$OUT/nav.java.part"
  # insert before the final closing brace of class R
  perl -0pi -e 'BEGIN { local $/; open my $h, "<", shift @ARGV; $::nav = <$h>; } s/\}\s*\z/$::nav}\n/' "$OUT/nav.java.part" "$APP_R"
fi

# one R per library package, holding only that library's symbols (its R.txt) with the app's final ids
for e in "${EXTRA_PKGS[@]}"; do
  lp=${e%%:*}; rtxt=${e#*:}
  f="$GEN/${lp//.//}/R.java"
  [ -f "$f" ] && continue
  mkdir -p "$(dirname "$f")"
  awk -v pkg="$lp" '
    FNR==NR { key=$2" "$3; $1=$1; line[key]=$0; next }
    { key=$2" "$3; if (!(key in line)) { n3=$3; sub(/_android_/, "_compat_android_", n3); alt=$2" "n3; if (alt in line) { split(line[alt], q, " "); line[key]=q[1]" "q[2]" "$3" "q[4] } else { $1=$1; line[key]=$0 } }
      if (key in line) { if (!(key in done)) { done[key]=1; split(line[key], p, " "); t=p[2];
        if (!(t in types)) { types[t]=1; order[++n]=t }
        v=line[key]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); jt=p[1]; body[t]=body[t] "    public static " jt " " p[3] " = " v ";\n" } } }
    END { print "package " pkg ";\npublic final class R {"; for (i=1;i<=n;i++) { t=order[i]; printf "  public static final class %s {\n%s  }\n", t, body[t] } print "}" }
  ' "$OUT/R.txt" "$rtxt" > "$f"
done

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/app.ap_
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_custom_package=$PKG
PROPS
echo "android-res: $(ls "$AARS" | wc -l) AARs, ${#EXTRA_PKGS[@]} library R classes, $(wc -l < "$OUT/R.txt") symbols"
