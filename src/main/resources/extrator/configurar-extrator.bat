@echo off
rem Abre a configuracao do extrator do Ixrovan DF-e.
cd /d "%~dp0"
java -jar lib/extrator.jar configurar %*
