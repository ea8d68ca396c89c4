# Args: the .aar files. Unpacks them, puts their classes into target/classes,
# runs aapt over app res + all AAR res, compiles the library R classes.
set -e
rm -rf target/aar target/r; mkdir -p target/classes target/r target/aar
S= P=
for a; do
  d=target/aar/$(basename $a .aar); unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  [ ! -d $d/res ] || S="$S -S $d/res"
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt2-only syntax -> aapt v1: <id name=x/>, and format= on android: attrs in styleables
sed -i -e 's#<id name=#<item type="id" name=#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' target/aar/*/res/values*/*.xml
sed -i 's#"@id/#"@+id/#g' target/aar/*/res/layout*/*.xml  # aapt v1 has no forward @id refs
aapt package -f -m --auto-add-overlay --extra-packages ${P#:}:com.belnovex.android -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S -J target/r -F target/res.apk
rm target/r/com/sylefen/app/R.java
javac -nowarn -d target/classes $(find target/r -name R.java)
