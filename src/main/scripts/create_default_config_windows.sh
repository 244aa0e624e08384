#!/bin/sh
# Rewrites config_windows.xml from defaults (-repodir -ldapdir -wildflydir -archivedir).
java -jar "$(dirname "$0")/dalvelia-installer.jar" -createconfigwindows "$@"
