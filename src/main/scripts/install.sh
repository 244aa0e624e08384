#!/bin/sh
# Installs WildFly, LDAP, dcm4chee and DALVELIA as config_linux.xml / config_windows.xml say.
java -jar "$(dirname "$0")/dalvelia-installer.jar" "$@"
