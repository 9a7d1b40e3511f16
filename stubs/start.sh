#!/bin/bash
# Starts the stand-in server (StubServer.java) for every host the app calls, in a fresh run folder
# stubs/run/: trust store run/truststore.p12 (password changeit), hosts file run/hosts, title zips, backups,
# server.log, server.pid. STUB_ADDR (default 127.0.0.1) is the loopback address it listens on.
cd "$(dirname "$0")" || exit 1
./stop.sh
rm -rf run && mkdir run
keytool -importcert -noprompt -alias stand-in -file ../src/main/assets/server_cert.pem \
  -keystore run/truststore.p12 -storetype PKCS12 -storepass changeit > run/keytool.log 2>&1 || { cat run/keytool.log >&2; exit 1; }
addr=${STUB_ADDR:-127.0.0.1}
sed "s/^127\.0\.0\.1 /$addr /" hosts > run/hosts
STUB_ADDR=$addr java StubServer.java . > run/server.log 2>&1 &
echo $! > run/server.pid
for i in $(seq 120); do
  kill -0 "$(cat run/server.pid)" 2> /dev/null || break
  (exec 3<> /dev/tcp/$addr/80 && exec 4<> /dev/tcp/$addr/443) 2> /dev/null && exit 0
  sleep 0.5
done
echo "stand-in server did not start, see stubs/run/server.log:" >&2
cat run/server.log >&2
./stop.sh
exit 1
