#!/bin/sh
# The README's start command: the stand-ins on loopback, then the app under its host (AppHost)
# for $1 seconds (default 20), connected to both.
cd "$(dirname "$0")/.." || exit 1
mkdir -p target
setsid sh stubs/caster.sh 2101 > target/caster.log 2>&1 &
caster=$!
setsid sh stubs/receiver.sh 5017 target/received.bin &
receiver=$!
sleep 1
mvn -q test -Dtest=AppHost -Dapp.seconds="${1:-20}" -Dapp.settings="receiverconnection=tcp;receivertcpip=127.0.0.1;receivertcpport=5017;networkprotocol=ntripv1;ntripcasterip=127.0.0.1;ntripcasterport=2101;ntripusername=user;ntrippassword=pass;ntripstream=TEST;showinfo3and4=true"
status=$?
kill -- -"$caster" -"$receiver"
echo "Corrections the receiver stand-in received: $(wc -c < target/received.bin) bytes"
exit $status
