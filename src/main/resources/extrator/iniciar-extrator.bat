@echo off
rem Inicia o extrator do Ixrovan DF-e.
cd /d "%~dp0"
java -jar lib/extrator.jar %*
