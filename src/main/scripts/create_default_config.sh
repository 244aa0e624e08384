#!/bin/sh
# Rewrites this OS's config xml from defaults (-repodir -ldapdir -wildflydir -archivedir).
java -jar "$(dirname "$0")/dalvelia-installer.jar" -createconfiglinux "$@"
