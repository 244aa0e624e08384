@echo off
REM Patches a dcm4chee-arc-*.zip or dcm4chee-arc-ear-*.ear.
java -cp "%~dp0dalvelia-installer.jar" com.dalvelia.installer.util.patch.Dcm4cheePatcher %*
