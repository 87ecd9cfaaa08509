#!/bin/sh
# Stand-in for a GNSS receiver on TCP (a device, not rebuilt here): on loopback port $1 it sends
# the NMEA lines of stubs/nmea.txt once a second, and keeps what it receives (the corrections) in $2.
here=$(cd "$(dirname "$0")" && pwd)
exec socat TCP-LISTEN:"${1:-5017}",bind=127.0.0.1,reuseaddr,fork \
    SYSTEM:"{ while cat '$here/nmea.txt'; do sleep 1; done; } & cat >> '${2:-received.bin}'"
