#!/bin/sh
# Stand-in for WebSphere's manageprofiles (not available here). It records its call as stubs/bin/record does and
# answers -listProfiles and -getPath -profileName <name> from the profiles directory beside the bin directory it is
# called from (<install>/profiles/<name>); every other call only is recorded. Exits 0.
STUBS_TOOL="$(basename "$0")" "$(dirname "$(readlink -f "$0")")/record" "$@" > /dev/null
install="$(cd "$(dirname "$0")/.." && pwd)"
case "$1" in
	-listProfiles)
		echo "[$(ls "$install/profiles" 2>/dev/null | paste -sd, - | sed 's/,/, /g')]" ;;
	-getPath)
		[ "$2" = "-profileName" ] && echo "$install/profiles/$3" ;;
esac
exit 0
