@echo off
REM Zips the installer into dalvelia-installer.zip.
java -jar "%~dp0dalvelia-installer.jar" -zipinstaller %*
