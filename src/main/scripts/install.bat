@echo off
REM Installs WildFly, LDAP, dcm4chee and DALVELIA as config_linux.xml / config_windows.xml say.
java -jar "%~dp0dalvelia-installer.jar" %*
