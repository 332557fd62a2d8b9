#!/usr/bin/env bash
# Builds every module and runs all tests on the Temurin 25 JDK (compiling for Java 21).
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)"
export JAVA_HOME
exec mvn -B -q verify "$@"
