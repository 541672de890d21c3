#!/usr/bin/env bash
# Builds the app (Kotlin + Java, resources linked by Debian's aapt) and runs the Robolectric tests.
set -euo pipefail
cd "$(dirname "$0")/.."
# aapt and the framework resources link the app's resources; sqlite3 builds the stand-in's TV guide database.
if ! command -v aapt >/dev/null || ! command -v sqlite3 >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res sqlite3
fi
mvn -B test "$@"
