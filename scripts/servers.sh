#!/bin/bash
# Starts or stops the two servers the app needs on this machine:
#   - a real Prosody 0.12 (Debian package "prosody") on 127.0.0.1:5222, host "localhost", rooms on
#     "conference.localhost", config scripts/prosody/prosody.cfg.lua (not the system service);
#   - the web server stand-in stubs/webserver/server.py on 127.0.0.1:8082 (API) and :80 (files).
# Usage: scripts/servers.sh start|stop|restart|status      (run as root; start again is fine)
# Settings (environment): BRALALIO_RUN_DIR (default /tmp/bralalio-servers),
#   BRALALIO_ACCOUNTS (default "alice:alicepw bob:bobpw carol:carolpw dave:davepw erin:erinpw frank:frankpw"),
#   BRALALIO_API_PORT (8082), BRALALIO_FILES_PORT (80). Installing prosody is not done here.
set -u

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
RUN_DIR="${BRALALIO_RUN_DIR:-/tmp/bralalio-servers}"
PROSODY_DIR="$RUN_DIR/prosody"
WEB_DIR="$RUN_DIR/web"
CFG="$ROOT/scripts/prosody/prosody.cfg.lua"
WEB="$ROOT/stubs/webserver/server.py"
ACCOUNTS="${BRALALIO_ACCOUNTS:-alice:alicepw bob:bobpw carol:carolpw dave:davepw erin:erinpw frank:frankpw}"
XMPP_PORT=5222
API_PORT="${BRALALIO_API_PORT:-8082}"
FILES_PORT="${BRALALIO_FILES_PORT:-80}"
WAIT_SECONDS=30

die() { echo "servers.sh: $*" >&2; exit 1; }

# pid from a pid file, printed only when that process is alive and its command line has $2 in it
live_pid() {
    local pid
    pid="$(cat "$1" 2>/dev/null)" || return 1
    [[ "$pid" =~ ^[0-9]+$ ]] && [ -r "/proc/$pid/cmdline" ] || return 1
    tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q -- "$2" || return 1
    echo "$pid"
}

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

prosody_pid() { live_pid "$PROSODY_DIR/prosody.pid" "prosody"; }
web_pid() { live_pid "$WEB_DIR/server.pid" "server.py"; }

stop_system_prosody() {
    # The package may have started the system Prosody; port 5222 must be ours.
    local pid
    if pid="$(live_pid /run/prosody/prosody.pid prosody)"; then
        echo "Stopping the system Prosody (pid $pid)"
        service prosody stop >/dev/null 2>&1 || true
        sleep 1
        pid="$(live_pid /run/prosody/prosody.pid prosody)" && kill "$pid" 2>/dev/null
        for _ in $(seq 1 20); do live_pid /run/prosody/prosody.pid prosody >/dev/null || break; sleep 0.25; done
    fi
}

wait_port() {  # port, name, pid function, log file
    local i
    for i in $(seq 1 $((WAIT_SECONDS * 4))); do
        port_open "$1" && return 0
        if ! "$3" >/dev/null; then
            echo "servers.sh: $2 ended before it opened port $1; last lines of $4:" >&2
            tail -n 20 "$4" >&2
            exit 1
        fi
        sleep 0.25
    done
    die "$2 did not open port $1 within ${WAIT_SECONDS}s (see $4)"
}

start() {
    [ "$(id -u)" = 0 ] || die "run as root (Prosody is started as the prosody user, and port $FILES_PORT needs root)"
    command -v prosody >/dev/null && command -v prosodyctl >/dev/null \
        || die "prosody is not installed: apt-get install -y prosody"
    id prosody >/dev/null 2>&1 || die "user 'prosody' missing: reinstall the prosody package"
    command -v python3 >/dev/null || die "python3 is missing"
    [ -f "$CFG" ] && [ -f "$WEB" ] || die "missing $CFG or $WEB"

    mkdir -p "$PROSODY_DIR/data" "$PROSODY_DIR/certs" "$WEB_DIR"
    chmod 755 "$RUN_DIR"
    chown -R prosody:prosody "$PROSODY_DIR"
    export BRALALIO_PROSODY_DIR="$PROSODY_DIR"

    # (Re)register the test accounts: sets their passwords, also while Prosody runs.
    for acct in $ACCOUNTS; do
        prosodyctl --config "$CFG" register "${acct%%:*}" localhost "${acct#*:}" >>"$PROSODY_DIR/prosodyctl.log" 2>&1 \
            || die "could not register ${acct%%:*} (see $PROSODY_DIR/prosodyctl.log)"
    done
    if pid="$(prosody_pid)"; then
        echo "Prosody already runs (pid $pid)"
    else
        stop_system_prosody
        port_open "$XMPP_PORT" && die "port $XMPP_PORT is taken by another program; stop it first"
        rm -f "$PROSODY_DIR/prosody.pid"
        setsid runuser -u prosody -- env BRALALIO_PROSODY_DIR="$PROSODY_DIR" \
            prosody --config "$CFG" -F >>"$PROSODY_DIR/console.log" 2>&1 < /dev/null &
        pid=$!
        # Prosody writes its pid file itself once it runs; runuser ($pid) waits for it
        for _ in $(seq 1 $((WAIT_SECONDS * 4))); do
            { prosody_pid >/dev/null || ! kill -0 "$pid" 2>/dev/null; } && break
            sleep 0.25
        done
    fi
    wait_port "$XMPP_PORT" "Prosody" prosody_pid "$PROSODY_DIR/prosody.log"

    if pid="$(web_pid)"; then
        echo "Web stand-in already runs (pid $pid)"
    else
        for p in "$API_PORT" "$FILES_PORT"; do
            port_open "$p" && die "port $p is taken by another program; stop it first"
        done
        args=()
        for acct in $ACCOUNTS; do args+=(--account "$acct"); done
        setsid python3 "$WEB" --api-port "$API_PORT" --files-port "$FILES_PORT" --data "$WEB_DIR" \
            --captcha-log "$WEB_DIR/captcha.log" "${args[@]}" >>"$WEB_DIR/server.log" 2>&1 < /dev/null &
        pid=$!
        echo "$pid" > "$WEB_DIR/server.pid"
        # until python3 has replaced setsid in that process, its command line is not yet server.py
        for _ in $(seq 1 $((WAIT_SECONDS * 4))); do
            { web_pid >/dev/null || ! kill -0 "$pid" 2>/dev/null; } && break
            sleep 0.25
        done
    fi
    wait_port "$API_PORT" "Web stand-in" web_pid "$WEB_DIR/server.log"
    wait_port "$FILES_PORT" "Web stand-in" web_pid "$WEB_DIR/server.log"

    echo "Servers up:"
    echo "  XMPP  127.0.0.1:$XMPP_PORT (host localhost, rooms conference.localhost), pid $(prosody_pid)"
    echo "  web   127.0.0.1:$API_PORT /mobilevpn/*.php and 127.0.0.1:$FILES_PORT /uploads/, pid $(web_pid)"
    echo "  accounts (user:password): $ACCOUNTS"
    echo "Logs: $PROSODY_DIR/prosody.log (+ prosody.err, console.log), $WEB_DIR/server.log"
    echo "Captcha texts: $WEB_DIR/captcha.log (lines 'PHPSESSID=<id> text=<digits>')"
}

stop_one() {  # name, pid function
    local pid
    pid="$("$2")" || { echo "$1 not running"; return 0; }
    kill "$pid" 2>/dev/null
    for _ in $(seq 1 40); do "$2" >/dev/null || { echo "$1 stopped (pid $pid)"; return 0; }; sleep 0.25; done
    kill -9 "$pid" 2>/dev/null
    echo "$1 killed (pid $pid)"
}

stop() {
    stop_one "Web stand-in" web_pid
    stop_one "Prosody" prosody_pid
    rm -f "$WEB_DIR/server.pid"
}

status() {
    local rc=0 pid
    if pid="$(prosody_pid)"; then echo "Prosody runs (pid $pid)"; else echo "Prosody not running"; rc=1; fi
    if pid="$(web_pid)"; then echo "Web stand-in runs (pid $pid)"; else echo "Web stand-in not running"; rc=1; fi
    return $rc
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    restart) stop; start ;;
    status) status ;;
    *) echo "usage: $0 start|stop|restart|status" >&2; exit 2 ;;
esac
