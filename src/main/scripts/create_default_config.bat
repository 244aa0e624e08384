@echo off
REM Rewrites this OS's config xml from defaults (-repodir -ldapdir -wildflydir -archivedir).
java -jar "%~dp0dalvelia-installer.jar" -createconfigwindows %*
