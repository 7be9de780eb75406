#!/bin/sh
# Builds a recording player jar as the host once made them: jnlp/jnlp, vcr.vcr and the program's jars
# at its root, with the launcher (com.dormelio.playmaker.Bootstrap) as its main class.
# Usage: ./make-player-jar.sh session.vcr player.jar    then: java -jar player.jar
set -e
vcr=$(realpath "$1"); out=$(realpath -m "$2")
cd "$(dirname "$0")"
mvn -B -ntp -q package -DskipTests
w=$(mktemp -d)
cp target/vclass-1.0.jar "$w"/
jars='<jar href="vclass-1.0.jar"/>'
for j in target/lib/*.jar; do
  cp "$j" "$w"/; jars="$jars<jar href=\"$(basename "$j")\"/>"
done
cp "$vcr" "$w"/vcr.vcr
mkdir "$w"/jnlp
cat > "$w"/jnlp/jnlp <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<jnlp spec="1.0+">
  <information><title>Recording</title></information>
  <resources><j2se version="1.4+"/>$jars</resources>
  <application-desc main-class="com.dormelio.live.academic.Main">
    <argument>-session</argument><argument>Player</argument><argument>-play</argument><argument>vcr.vcr</argument>
  </application-desc>
</jnlp>
EOF
# the launcher itself, with the XML reader it needs
(cd "$w" && jar xf vclass-1.0.jar com/dormelio/playmaker && jar xf jdom-b8.jar org && jar xf xercesImpl-*.jar org)
jar cfe "$out" com.dormelio.playmaker.Bootstrap -C "$w" .
rm -rf "$w"
