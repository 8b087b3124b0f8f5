@echo off
rem Abre o editor do servico Windows ixrovan-integrador (prunmgr do procrun)
cd /d "%~dp0"
start "" prunmgr.exe //ES//ixrovan-integrador
