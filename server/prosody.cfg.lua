-- Prosody config for the local XMPP test server (see start-prosody.sh).
-- Loopback only, no TLS, PLAIN allowed in the clear, data in $PROSODY_DATA.

local data = ENV_PROSODY_DATA or "/tmp/quabedor-prosody"

data_path = data
pidfile = data .. "/prosody.pid"
certificates = data .. "/certs" -- stays empty: no TLS
log = { info = data .. "/prosody.log"; error = "*console" }
run_as_root = true

admins = { }
interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }
http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
https_interfaces = { }
http_paths = { bosh = "/http-bind" }
consider_bosh_secure = true

modules_enabled = {
	"roster"; "saslauth"; "disco"; "ping"; "vcard_legacy";
	"private"; "version"; "time"; "uptime"; "bosh";
}
modules_disabled = { "s2s"; "tls" }

c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
allow_registration = false

VirtualHost "chat.example"

Component "conference.chat.example" "muc"
	modules_enabled = { }
