#!/usr/bin/env bash
# Stand-in for the instrument (a device on the far end of a Wi-Fi Direct group): puts its HTTP API
# (InstrumentServer.java) inside the network namespace ev-instrument, joined to this machine by a
# veth pair. This machine's end is the group interface (p2p-wlan0-0, 192.168.49.2/24); the
# instrument answers on 192.168.49.1:8080 and stores what it receives under /tmp/ev-instrument.
# Idempotent; needs root (iproute2).
set -euo pipefail
ns=${INSTRUMENT_NS:-ev-instrument}
group_if=${INSTRUMENT_INTERFACE:-p2p-wlan0-0}
peer_if=ev-instr0
host_ip=${INSTRUMENT_HOST_IP:-192.168.49.2}
go_ip=${INSTRUMENT_GO_IP:-192.168.49.1}
store=${INSTRUMENT_STORE:-/tmp/ev-instrument}
here=$(cd "$(dirname "$0")" && pwd)

ip netns list | grep -qw "$ns" || ip netns add "$ns"
ip link show "$group_if" >/dev/null 2>&1 || ip link add "$group_if" type veth peer name "$peer_if" netns "$ns"
ip addr replace "$host_ip/24" dev "$group_if"
ip link set "$group_if" up
ip netns exec "$ns" ip link set lo up
ip netns exec "$ns" ip addr replace "$go_ip/24" dev "$peer_if"
ip netns exec "$ns" ip link set "$peer_if" up

listening() { timeout 1 bash -c "exec 3<>/dev/tcp/$go_ip/8080" 2>/dev/null; }
if ! listening; then
  mkdir -p "$store"
  nohup setsid ip netns exec "$ns" java "$here/InstrumentServer.java" 8080 "$store" \
    </dev/null >"$store/server.log" 2>&1 &
  for _ in $(seq 1 150); do listening && break; sleep 0.2; done
  listening || { echo "instrument stand-in did not start; see $store/server.log" >&2; exit 1; }
fi
echo "instrument stand-in at http://$go_ip:8080 via $group_if ($host_ip), store $store"
