@echo off
rem Abre o editor do servico Windows ixrovan-printerservice (prunmgr do procrun)
cd /d "%~dp0"
start "" prunmgr.exe //ES//ixrovan-printerservice
