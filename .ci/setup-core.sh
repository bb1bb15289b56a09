#!/usr/bin/env bash
# core: asysHSFinder (the hardware-signature tool) reads the Ethernet address from `ifconfig`.
set -euo pipefail
if ! command -v ifconfig >/dev/null && [ ! -x /sbin/ifconfig ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq net-tools
fi
