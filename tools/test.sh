#!/usr/bin/env bash
# Builds the app (Kotlin + Java, resources linked by Debian's aapt) and runs the Robolectric tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
mvn -B test "$@"
