@echo off
REM Rewrites config_linux.xml from defaults (-repodir -ldapdir -wildflydir -archivedir).
java -jar "%~dp0dalvelia-installer.jar" -createconfiglinux %*
