#!/usr/bin/env bash
# The README's start command: launches MainActivity under Robolectric as a user opens it, saves
# the screen to target/screenshot.png and prints the texts shown. START_CODE types an activation
# code first.
set -euo pipefail
cd "$(dirname "$0")"
exec bash ./test.sh -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.code="${START_CODE:-}"
