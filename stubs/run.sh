#!/usr/bin/env bash
# Builds the module, starts the stand-in server, then the console for the user named as the first argument
# (default admin). The host home is stubs/home unless FENRATRA_HOME names another; it is the working directory.
set -e
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-*-jdk* | tail -1)}
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
CP="$PWD/target/classes:$(cat target/classpath.txt)"
HOST_HOME=$(cd "${FENRATRA_HOME:-stubs/home}" && pwd)
PORT=$(sed -n 's#^ai.api.endpoint=http://127.0.0.1:\([0-9]*\).*#\1#p' \
	"$HOST_HOME/conf/aiconfig.properties" src/main/resources/aiconfig.properties 2>/dev/null | head -1)
JAVA=("$JAVA_HOME/bin/java" -Dfenratra.home="$HOST_HOME" -cp "$CP" -Dlog4j2.statusLoggerLevel=OFF
	-Dai.google.drive.files.url="http://127.0.0.1:$PORT/google/drive/v3/files"
	-Dai.google.scripts.run.url="http://127.0.0.1:$PORT/google/script/v1/scripts/")
cd "$HOST_HOME"
"${JAVA[@]}" standin.StandinServer &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; do sleep 0.2; done
"${JAVA[@]}" standin.Console "${1:-admin}"
