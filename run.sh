#!/usr/bin/env bash
# Starts, from a build made by `mvn -B -q package -DskipTests`:
#   bash run.sh server [port]        the stand-in platform server of stubs/ (default port 8080)
#   bash run.sh shell [url] [cmd...] the shell with all seven parts and stubs/, pointed at url
#                                    (default http://localhost:8080); commands given run, then it quits
set -eu
cd "$(dirname "$0")"
what=${1:-shell}
shift || true
# every part's jar and its dependencies, each once
cp=$( { ls stubs/target/stubs-1.0.jar 0*/target/*.jar; for f in stubs/target/classpath.txt 0*/target/classpath.txt; do tr ':' '\n' < "$f"; echo; done; } | grep . | awk '!seen[$0]++' | paste -sd: -)
case "$what" in
  server) exec java -cp "$cp" stubserver.PlatformStubServer "${1:-8080}" ;;
  shell)  url=${1:-http://localhost:8080}; shift || true
          exec java -Dcli.server.url="$url" -cp "$cp" org.springframework.shell.Bootstrap "$@" ;;
  *) echo "usage: bash run.sh server [port] | shell [url] [command...]" >&2; exit 2 ;;
esac
