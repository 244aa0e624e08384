#!/bin/sh
# Launcher of the ApacheDS 2.0.0-M24 uber jar, written for the installer repo of stubs/: starts,
# stops or repairs an instance the way the installer's Ldap class does.
# usage: apacheds.sh [instance] start|stop|repair
cd "$(dirname "$0")"
INSTANCE=${1:-default}
ACTION=${2:-start}
JAR=$(ls ../lib/apacheds-service-*.jar | head -1)
SHUTDOWN_PORT=
if [ "$ACTION" = stop ]; then
  SHUTDOWN_PORT=-Dapacheds.shutdown.port=$(cat "../instances/$INSTANCE/run/.shutdown.port")
fi
exec java -Dapacheds.controls= -Dapacheds.extendedOperations= \
  -Dlog4j.configuration=file:../instances/$INSTANCE/conf/log4j.properties \
  -Dapacheds.log.dir=../instances/$INSTANCE/log $SHUTDOWN_PORT \
  -cp "$JAR" org.apache.directory.server.UberjarMain "../instances/$INSTANCE" "$ACTION"
