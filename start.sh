#!/usr/bin/env bash
# The start: runs the app under Robolectric as Android would (src/start/java/and/dev/cell/start/StartApp.java),
# with the backend stand-in (stubs/backend) unless -Dand.dev.cell.backend names another.
# Screens go to target/screens/*.png; their visible texts are printed.
#   bash start.sh                                   the launcher and the app's own flow
#   bash start.sh -Dstart=and.dev.cell.FleetActivity   another activity; -Dstart=service:and.dev.cell.CellService[:ACTION]
#   more options: -Dstart.extras=k=v,...  -Dstart.click=id,...  -Dstart.phone=+1...  -Dstart.seconds=40
cd "$(dirname "$0")"
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@"
