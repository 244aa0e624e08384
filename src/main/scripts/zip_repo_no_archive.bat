@echo off
REM Zips the installer repo without ldap and dcm4chee.
java -jar "%~dp0dalvelia-installer.jar" -ziprepo -noarchive %*
