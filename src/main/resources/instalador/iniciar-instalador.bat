@echo off
rem Inicia o instalador do Ixrovan DF-e.
cd /d "%~dp0"
java -Dmaven.multiModuleProjectDirectory=. -jar instalador.jar %*
