@echo off
rem Inicia o printerservice do Ixrovan DF-e; o instalador preenche PRINTER_DIR.
cd /d "%%~dp0"
java -DPRINTER_DIR="%s" -jar lib/printerservice.jar %%*
