#!/bin/sh
# Zips the installer into dalvelia-installer.zip.
java -jar "$(dirname "$0")/dalvelia-installer.jar" -zipinstaller "$@"
