#!/bin/sh
# Patches a dcm4chee-arc-*.zip or dcm4chee-arc-ear-*.ear.
java -cp "$(dirname "$0")/dalvelia-installer.jar" com.dalvelia.installer.util.patch.Dcm4cheePatcher "$@"
