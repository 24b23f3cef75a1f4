#!/bin/bash
# Starts Debian's Samba (smbd) for the SMB tests: 127.0.0.1 only, SMB1 to SMB3 allowed, share
# "comics" over DIR/share, user "reader" with password "secret", on PORT (default 4445).
# Usage: smbd.sh start DIR [PORT] | smbd.sh stop DIR. As root; prints "127.0.0.1:PORT" when up.
set -euo pipefail
cmd=$1; dir=$(realpath -m "$2"); port=${3:-4445}
if [ "$cmd" = stop ]; then
    [ -f "$dir/run/smbd.pid" ] && kill "$(cat "$dir/run/smbd.pid")" 2>/dev/null || true
    exit 0
fi
command -v smbd >/dev/null || { echo "smbd missing: apt-get install samba" >&2; exit 1; }
mkdir -p "$dir"/{share,private,lock,state,cache,run,ncalrpc}
chmod 755 "$dir"; chmod 777 "$dir/share"
id reader >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin reader
cat > "$dir/smb.conf" <<CONF
[global]
    server role = standalone server
    smb ports = $port
    interfaces = 127.0.0.1
    bind interfaces only = yes
    disable netbios = yes
    server min protocol = NT1
    ntlm auth = yes
    private dir = $dir/private
    lock directory = $dir/lock
    state directory = $dir/state
    cache directory = $dir/cache
    pid directory = $dir/run
    ncalrpc dir = $dir/ncalrpc
    passdb backend = tdbsam:$dir/private/passdb.tdb
    log file = $dir/smbd.log
    load printers = no
    printcap name = /dev/null
    disable spoolss = yes
[comics]
    path = $dir/share
    read only = no
    force user = reader
CONF
printf 'secret\nsecret\n' | pdbedit -s "$dir/smb.conf" -a -t -u reader >/dev/null
smbd -D -s "$dir/smb.conf"
for i in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && { echo "127.0.0.1:$port"; exit 0; }
    sleep 0.2
done
echo "smbd did not start, see $dir/smbd.log" >&2; exit 1
