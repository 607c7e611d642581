#!/bin/sh
# One-time setup of this machine (as root): the build's Debian packages, and the SOCKS5 server
# that the SOCKS5 profile names: Debian's dante-server on loopback, with a system user for its
# username method, passing only destinations on this machine.
set -e
export DEBIAN_FRONTEND=noninteractive
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! command -v danted >/dev/null; then
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res dante-server >/dev/null
fi
id northstar >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin northstar
echo 'northstar:northstar-socks' | chpasswd
# dante resolves the names it is asked to CONNECT to with the system resolver: the same names
# as stubs/hosts, so no lookup leaves this machine.
grep -v '^#' "$(dirname "$0")/hosts" | while read -r address names; do
  for name in $names; do
    grep -qE "[[:space:]]$name([[:space:]]|\$)" /etc/hosts || echo "$address $name" >> /etc/hosts
  done
done
cat > /etc/danted.conf <<'CONF'
logoutput: stderr
internal: 127.0.0.1 port = 1080
external: lo
clientmethod: none
socksmethod: username
user.privileged: root
user.unprivileged: nobody
client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }
socks pass { from: 127.0.0.0/8 to: 127.0.0.0/8 command: connect }
socks block { from: 0.0.0.0/0 to: 0.0.0.0/0 }
CONF
pkill -x danted 2>/dev/null || true
sleep 0.5
danted -D -f /etc/danted.conf
