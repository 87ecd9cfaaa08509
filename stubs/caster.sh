#!/bin/sh
# Starts the real NTRIP caster of Debian's rtklib (str2str) on port $1 (the app reaches it on
# loopback): user "user", password "pass", one stream TEST, fed 300 bytes a second.
while head -c 300 /dev/urandom; do sleep 1; done |
    str2str -out "ntripc://user:pass@:${1:-2101}/TEST:Test;RTCM 3;;2;GPS;NET;XXX;0.00;0.00;0;0;str2str;none;B;N;2400;"
