@echo off
REM Zips the installer repo (-repodir R) into dalvelia-installer-repo.zip.
java -jar "%~dp0dalvelia-installer.jar" -ziprepo %*
