#!/bin/sh
# Part of the stand-in for the app's backend (see NotesServer.java). Makes, in the directory given
# (default target/server-cert):
#   server.p12      the server's key and self-signed certificate, with a SAN for every host the
#                   app's code names (NotesServer.HOSTS), for -Dnotes.server.keystore
#   truststore.p12  that certificate alone, for -Djavax.net.ssl.trustStore
#   hosts           the JVM hosts file pointing those hosts at the server, for -Djdk.net.hosts.file
# Usage: make-cert.sh [DIR] [ADDRESS]   ADDRESS (default 127.0.0.1) is where the server listens;
# any 127.x.y.z is this machine, so parallel test runs can each have their own.
# Password of both stores: changeit.
set -e
DIR=${1:-target/server-cert}
ADDRESS=${2:-127.0.0.1}
PASS=changeit
HOSTS="api.app.example api.notes.example upload.app.example files.app.example storage.app.example download.app.example upload.notes.example files.notes.example files.example api.sampleapp.example"

mkdir -p "$DIR"
rm -f "$DIR/server.p12" "$DIR/truststore.p12" "$DIR/server.crt" "$DIR/hosts"
SAN="ip:127.0.0.1,ip:$ADDRESS,dns:localhost"
for h in $HOSTS; do SAN="$SAN,dns:$h"; done

keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.app.example, O=stand-in server" -ext "SAN=$SAN" \
  -keystore "$DIR/server.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS
keytool -exportcert -alias server -rfc -file "$DIR/server.crt" \
  -keystore "$DIR/server.p12" -storetype PKCS12 -storepass $PASS
keytool -importcert -noprompt -alias server -file "$DIR/server.crt" \
  -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass $PASS

{
  echo "127.0.0.1 localhost"
  echo "$ADDRESS $HOSTS"
} > "$DIR/hosts"
echo "made $DIR/server.p12, $DIR/truststore.p12 and $DIR/hosts ($ADDRESS)"
