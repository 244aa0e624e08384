#!/bin/sh
# Zips the installer repo (-repodir R) into dalvelia-installer-repo.zip.
java -jar "$(dirname "$0")/dalvelia-installer.jar" -ziprepo "$@"
