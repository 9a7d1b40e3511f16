#!/bin/bash
# Stops the stand-in server (StubServer.java) that start.sh started, by the pid in stubs/run/server.pid.
cd "$(dirname "$0")" || exit 1
[ -f run/server.pid ] && kill "$(cat run/server.pid)" 2> /dev/null
rm -f run/server.pid
exit 0
