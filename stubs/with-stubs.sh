#!/bin/bash
# Runs a command (the tests, or the app's start) while the stand-in server runs, then stops it.
here="$(dirname "$0")"
bash "$here/start.sh" || exit 1
"$@"
status=$?
bash "$here/stop.sh"
exit $status
