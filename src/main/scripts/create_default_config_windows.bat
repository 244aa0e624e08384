@echo off
REM Rewrites config_windows.xml from defaults (-repodir -ldapdir -wildflydir -archivedir).
java -jar "%~dp0dalvelia-installer.jar" -createconfigwindows %*
