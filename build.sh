#!/usr/bin/env bash
# Run by Maven: unpacks Capacitor and the AARs, links their resources with aapt, makes the stubs' keystore.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --omit=peer
t=target
rm -rf $t/gen $t/res
mkdir -p $t/gen $t/classes $t/res
res=()
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/res/$(basename $aar .aar)
  unzip -qo $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  # aapt v1 doesn't know the <id name="..."/> shorthand.
  find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S $d/res)
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay --non-constant-id -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" -A $cap/assets -J $t/gen -F $t/res.apk \
  --extra-packages $packages
rm $t/gen/com/privaria/app/R.java # the app's own R.java stays
cp -r $cap/java/. $t/gen
[ -f $t/app.example.p12 ] || keytool -genkeypair -keystore $t/app.example.p12 -storepass changeit -keyalg RSA \
  -alias app.example -dname CN=app.example -ext san=dns:app.example -validity 3650
