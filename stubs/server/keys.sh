#!/bin/sh
# Key material for this machine's stand-in server, made once per build folder:
#   <target>/generated-res/raw/client         BKS store of the app: key "client", certificates server_pub1/server_pub2
#   <target>/generated-jni/replication_keys.h  its two passwords, for the replication library
#   <target>/sync/server.p12 (+ server.pass)   server key (TLS of the web services and of the replication) and the client certificate
#   <target>/sync/truststore.jks               server certificate, for -Djavax.net.ssl.trustStore of the JVM that runs the app
#   <target>/hosts                             stubs/server/hosts and this machine's own name, for -Djdk.net.hosts.file (every build)
# usage: keys.sh <target folder> <bcprov jar> [keytool]
set -e
target=$1
bcprov=$2
keytool=${3:-keytool}
sync=$target/sync
client=$target/generated-res/raw/client
header=$target/generated-jni/replication_keys.h
mkdir -p "$target"
{ cat "$(dirname "$0")/hosts"; echo "127.0.0.1 $(uname -n)"; } > "$target/hosts"
[ -f "$header" ] && [ -f "$client" ] && [ -f "$sync/server.p12" ] && exit 0
rm -rf "$sync" "$client" "$header"
mkdir -p "$sync" "$target/generated-res/raw" "$target/generated-jni"

secret() { od -An -N18 -tx1 /dev/urandom | tr -d ' \n'; }
storeKey=$(secret)
aliasKey=$(secret)
serverKey=$(secret)
bks="-storetype BKS -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath $bcprov"

"$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=replication.example" \
    -ext "SAN=dns:replication.example,dns:sync-init.example,dns:binaryds.example,dns:dictionary.example,dns:sandpit.example,dns:maps.googleapis.com,dns:localhost,ip:127.0.0.1" \
    -keystore "$sync/server.p12" -storetype PKCS12 -storepass "$serverKey" -keypass "$serverKey"
"$keytool" -exportcert -alias server -keystore "$sync/server.p12" -storetype PKCS12 -storepass "$serverKey" -file "$sync/server.crt"

"$keytool" -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Mobile.Touch.Core" \
    -keystore "$client" $bks -storepass "$storeKey" -keypass "$aliasKey"
for alias in server_pub1 server_pub2; do
    "$keytool" -importcert -noprompt -alias $alias -file "$sync/server.crt" -keystore "$client" $bks -storepass "$storeKey"
done
"$keytool" -exportcert -alias client -keystore "$client" $bks -storepass "$storeKey" -file "$sync/client.crt"
"$keytool" -importcert -noprompt -alias client -file "$sync/client.crt" -keystore "$sync/server.p12" -storetype PKCS12 -storepass "$serverKey"

"$keytool" -importcert -noprompt -alias server -file "$sync/server.crt" -keystore "$sync/truststore.jks" -storetype JKS -storepass "$serverKey"

printf '%s' "$serverKey" > "$sync/server.pass"
printf '#define REPLICATION_STORE_KEY "%s"\n#define REPLICATION_ALIAS_KEY "%s"\n' "$storeKey" "$aliasKey" > "$header"
