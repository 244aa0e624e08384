#!/bin/sh
# Rewrites config_linux.xml from defaults (-repodir -ldapdir -wildflydir -archivedir).
java -jar "$(dirname "$0")/dalvelia-installer.jar" -createconfiglinux "$@"
