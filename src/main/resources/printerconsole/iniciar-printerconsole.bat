@echo off
rem Inicia o printerconsole do Ixrovan DF-e; o instalador preenche PRINTER_SERVICE_URL.
cd /d "%%~dp0"
java -DPRINTER_SERVICE_URL="%s" -jar lib/printerconsole.jar %%*
