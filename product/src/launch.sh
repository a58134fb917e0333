#!/usr/bin/env bash
# Starts the UF: writes configuration/config.ini from the bundles in plugins/ and runs the
# Equinox launcher. Exit code 23 (a restart, e.g. after the preferences wizard) starts it again.
# Environment: JAVA (java command), DATA (workspace folder, default ./workspace),
# CONF (configuration folder, default ./configuration), CLEAN=1 (-clean -clearPersistedState),
# JAVA_OPTS (more JVM options).
set -u
P="$(cd "$(dirname "$0")" && pwd)"
JAVA="${JAVA:-java}"
# the cluster's job command: the stand-in of stubs/hpc, unless a real one comes first on the PATH
export PATH="$PATH:$P/hpc"
DATA="${DATA:-$P/workspace}"
CONF="${CONF:-$P/configuration}"
mkdir -p "$CONF" "$DATA"
DATA="$(cd "$DATA" && pwd)"
CONF="$(cd "$CONF" && pwd)"

framework=""
launcher=""
bundles=""
for f in "$P"/plugins/*; do
	name="$(basename "$f")"
	if [ -d "$f" ]; then
		[ -f "$f/META-INF/MANIFEST.MF" ] || continue
		manifest="$(cat "$f/META-INF/MANIFEST.MF")"
		name="$name/"
	else
		manifest="$(unzip -p "$f" META-INF/MANIFEST.MF 2>/dev/null)"
	fi
	bsn="$(printf '%s\n' "$manifest" | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^; ]*\).*/\1/p')"
	case "$bsn" in
		"") continue ;;  # a plain jar, no bundle
		org.eclipse.osgi) framework="$f"; continue ;;
		org.eclipse.equinox.launcher) launcher="$f"; continue ;;
		org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) name="$name@2:start" ;;
		org.eclipse.core.runtime) name="$name@start" ;;
	esac
	bundles="${bundles:+$bundles,}reference:file:$name"
done

cat > "$CONF/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=UF.application
osgi.checkConfiguration=true
org.osgi.framework.bootdelegation=javax.*,org.ietf.jgss,org.w3c.dom,org.w3c.dom.*,org.xml.sax,org.xml.sax.*,sun.*,com.sun.*,jdk.*
INI

# The jobs run in the program's folder: the example programs find their data relative to it.
cd "$P"
clean=()
[ "${CLEAN:-}" = 1 ] && clean=(-clean -clearPersistedState)
while true; do
	# shellcheck disable=SC2086
	"$JAVA" ${JAVA_OPTS:-} --add-modules=ALL-SYSTEM -Dosgi.framework="file:$framework" \
		-jar "$launcher" -install "file:$P/" -configuration "file:$CONF/" -data "file:$DATA/" \
		-consoleLog "${clean[@]}"
	rc=$?
	[ "$rc" = 23 ] || exit "$rc"
	clean=()
done
