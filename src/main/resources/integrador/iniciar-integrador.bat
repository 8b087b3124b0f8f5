@echo off
rem Inicia o integrador do Ixrovan DF-e.
cd /d "%~dp0"
java -jar lib/integrador.jar %*
