#!/usr/bin/env bash
# Written for this project: routes the SmartConfig group that tests and the start use (AppHost) to
# the loopback, so SmartConfig's multicast never leaves this machine. Needs root; safe to rerun.
set -e
ip link set lo multicast on
ip route replace "${1:-239.255.77.1}/32" dev lo src 127.0.0.1
