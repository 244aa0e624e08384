#!/bin/sh
### BEGIN INIT INFO
# Provides:          apacheds
# Required-Start:    $network
# Required-Stop:     $network
# Default-Start:     2 3 4 5
# Default-Stop:      0 1 6
# Short-Description: ApacheDS LDAP server
### END INIT INFO
# init.d script of the installer repo of stubs/; the installer fills in ${INSTALL_DIR}.
case "$1" in
  start) nohup "${INSTALL_DIR}/bin/apacheds.sh" default start > /dev/null 2>&1 & ;;
  stop) "${INSTALL_DIR}/bin/apacheds.sh" default stop ;;
  *) echo "usage: $0 start|stop"; exit 1 ;;
esac
