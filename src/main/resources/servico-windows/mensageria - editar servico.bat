@echo off
rem Abre o editor do servico Windows ixrovan-mensageria (prunmgr do procrun)
cd /d "%~dp0"
start "" prunmgr.exe //ES//ixrovan-mensageria
