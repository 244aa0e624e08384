#!/bin/sh
# Zips the installer repo without ldap and dcm4chee.
java -jar "$(dirname "$0")/dalvelia-installer.jar" -ziprepo -noarchive "$@"
