#!/usr/bin/env bash
# Starts the example host: ./start.sh <type> <port> [upstream URL]
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)"
export JAVA_HOME
mvn -B -q -pl example -am package -DskipTests >&2
exec "$JAVA_HOME/bin/java" -cp "example/target/example-1.0.0-SNAPSHOT.jar:example/target/lib/*" com.jalrenor.ph.testing.ExampleHost "$@"
