@echo off
rem Inicia a mensageria do Ixrovan DF-e.
cd /d "%~dp0"
java -jar lib/mensageria.jar %*
