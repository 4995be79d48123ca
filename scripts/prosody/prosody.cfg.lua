-- Prosody 0.12 config for the project's own XMPP server (started by scripts/servers.sh, not the
-- system service). Paths come from the environment that servers.sh sets, with these defaults.
local run_dir = ENV_BRALALIO_PROSODY_DIR or "/tmp/bralalio-servers/prosody"

data_path = run_dir .. "/data"
pidfile = run_dir .. "/prosody.pid"
certificates = run_dir .. "/certs" -- empty: no TLS, clients log in without it
log = {
	info = run_dir .. "/prosody.log";
	error = run_dir .. "/prosody.err";
}

admins = { }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = false

modules_enabled = {
	"roster"; "saslauth"; "disco"; "ping"; "vcard_legacy";
	"presence"; "message"; "iq"; "offline"; "posix";
}
-- No server-to-server links: this server only serves local test clients.
modules_disabled = { "s2s" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
