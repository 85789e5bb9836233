#!/bin/bash
# Starts the stand-in servers of stubs/ in the background; what is already up is left alone.
#   IRC: InspIRCd (irc/inspircd.conf) on 127.0.0.1:9855 with Atheme's NickServ (irc/atheme.conf)
#   web API: webapi/WebApi.java on 127.0.0.1 ports 80 and 443
# Run files, data, logs and the certificate (run/server.jks, trusted by run/truststore.jks,
# password changeit) go to stubs/run/. Needs the Debian packages inspircd and atheme-services, a JDK 17.
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
RUN=$STUBS/run

port_up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
web_up() { port_up 80 && port_up 443; }

# A client on 9855 gets its welcome and an answer from NickServ.
nickserv_up() (
	exec 3<>/dev/tcp/127.0.0.1/9855 || exit 1
	printf 'NICK probe%s\r\nUSER probe 0 * :probe\r\n' "$RANDOM" >&3
	while IFS= read -r -t 10 line <&3; do
		case "$line" in
			PING*) printf 'PONG %s\n' "${line#PING }" >&3 ;;
			*" 001 "*) printf 'PRIVMSG NickServ :HELP\r\n' >&3 ;;
			:NickServ!*NOTICE*) printf 'QUIT\r\n' >&3; exit 0 ;;
			*" 401 "*) printf 'QUIT\r\n' >&3; exit 1 ;;
		esac
	done
	exit 1
)

wait_for() {
	local n=$1; shift
	for _ in $(seq 1 "$n"); do "$@" && return 0; sleep 1; done
	echo "start-servers: $* sigue fallando, ver $RUN" >&2
	return 1
}

if [ -f "$RUN/truststore.jks" ] && port_up 9855 && web_up && nickserv_up; then exit 0; fi
mkdir -p "$RUN/irc" "$RUN/atheme" "$RUN/webapi"

if [ ! -f "$RUN/server.jks" ]; then
	rm -f "$RUN/truststore.jks"
	keytool -genkeypair -alias webapi -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.perfiles.example" \
		-ext "SAN=dns:www.perfiles.example,dns:www.profiles.example,dns:www.app-host.example,dns:profiles.charlix.example" \
		-keystore "$RUN/server.jks" -storepass changeit -keypass changeit 2>/dev/null
	NEWCERT=1
fi
if [ ! -f "$RUN/truststore.jks" ]; then
	keytool -exportcert -rfc -alias webapi -keystore "$RUN/server.jks" -storepass changeit -file "$RUN/server.crt" 2>/dev/null
	keytool -importcert -noprompt -alias webapi -file "$RUN/server.crt" -keystore "$RUN/truststore.jks" -storetype JKS \
		-storepass changeit 2>/dev/null
fi

if ! port_up 9855; then
	(cd "$RUN/irc" && inspircd --runasroot --config "$STUBS/irc/inspircd.conf" >"$RUN/irc/start.log" 2>&1)
fi

if [ -n "$NEWCERT" ] || ! web_up; then
	if alive "$RUN/webapi.pid"; then kill "$(cat "$RUN/webapi.pid")"; sleep 1; fi
	setsid nohup java -Djdk.net.hosts.file="$STUBS/hosts" "$STUBS/webapi/WebApi.java" "$RUN/webapi" "$RUN/server.jks" \
		"$STUBS/webapi/alert.properties" >"$RUN/webapi.log" 2>&1 </dev/null &
	echo $! >"$RUN/webapi.pid"
fi

wait_for 30 port_up 9855
if ! alive "$RUN/atheme/atheme.pid"; then
	atheme-services -c "$STUBS/irc/atheme.conf" -D "$RUN/atheme" -l "$RUN/atheme/atheme.log" -p "$RUN/atheme/atheme.pid" \
		2>"$RUN/atheme/start.log"
fi
wait_for 60 nickserv_up
wait_for 60 web_up
echo "start-servers: IRC 127.0.0.1:9855 con NickServ, web API en 80/443"
