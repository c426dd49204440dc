#!/bin/bash
# Stand-in XMPP server set-up: starts ejabberd (Debian package) with this folder's configuration as
# the chat server "msgsrv.example" on 127.0.0.1:5222, in the background as user ejabberd, with a fresh
# spool under /tmp/kkcontact-ejabberd (or $EJABBERD_RUN, for runs side by side in other network
# namespaces); stops it by TERM to its pid.  Usage: ejabberd.sh start|stop
dir=$(cd "$(dirname "$0")" && pwd)
export EJABBERD_RUN=${EJABBERD_RUN:-/tmp/kkcontact-ejabberd}
run=$EJABBERD_RUN
case "$1" in
start)
	"$0" stop
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		echo "127.0.0.1:5222 is taken (the package's own ejabberd service?): stop that first" >&2; exit 1
	fi
	rm -rf "$run" && mkdir -p "$run/spool" "$run/logs" && chown -R ejabberd:ejabberd "$run"
	cd "$run" && HOME="$run" setpriv --reuid ejabberd --regid ejabberd --init-groups \
		ejabberdctl --config-dir "$dir" --config "$dir/ejabberd.yml" --ctl-config "$dir/ejabberdctl.cfg" \
		--spool "$run/spool" --logs "$run/logs" foreground >"$run/logs/console.log" 2>&1 &
	i=0
	until (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; do
		i=$((i + 1))
		[ "$i" -lt 100 ] || { echo "ejabberd did not start; see $run/logs" >&2; exit 1; }
		sleep 0.1
	done ;;
stop)
	[ -f "$run/ejabberd.pid" ] || exit 0
	pid=$(cat "$run/ejabberd.pid")
	kill -TERM "$pid" 2>/dev/null
	while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
	rm -f "$run/ejabberd.pid" ;;
*)
	echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
