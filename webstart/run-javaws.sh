#!/usr/bin/env bash
# Starts the Web Start variant (welvavex.WelvaVexWS) under Debian's javaws (package icedtea-netx).
# icedtea-web refuses unsigned jars that ask for the JNLP services, so the built jars are signed
# here with a throwaway key. Run `mvn -B package` first.
set -euo pipefail
cd "$(dirname "$0")/../target"
ks=webstart-throwaway.jks
[ -f "$ks" ] || keytool -genkeypair -keystore "$ks" -storepass throwaway -keypass throwaway \
  -alias welvavex -dname CN=WelvaVex -keyalg RSA -validity 30 >/dev/null
for jar in welvavex-1.0.jar lib/*.jar; do
  jarsigner -keystore "$ks" -storepass throwaway "$jar" welvavex >/dev/null
done
cp ../webstart/welvavex.jnlp .
exec javaws -Xnofork -Xtrustall "$PWD/welvavex.jnlp"
