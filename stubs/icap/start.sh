#!/usr/bin/env bash
# Installs (once) and starts Debian's ICAP server for the upload-scan tests, on 127.0.0.1:1344 (see c-icap.conf).
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v c-icap > /dev/null || [ -z "$(find /usr/lib -name virus_scan.so -print -quit)" ]; then
  # services that the packages bring are not started: the virus database updater would reach outside hosts
  if [ ! -e /usr/sbin/policy-rc.d ]; then
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
    chmod +x /usr/sbin/policy-rc.d
  fi
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends c-icap libc-icap-mod-virus-scan > /dev/null
fi
cp test-signature.hdb /var/lib/clamav/
if ! { [ -f /tmp/c-icap.pid ] && kill -0 "$(cat /tmp/c-icap.pid)" 2> /dev/null; }; then
  c-icap -f "$PWD/c-icap.conf"
  sleep 1
fi
