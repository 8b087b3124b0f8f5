@echo off
rem Executa o alterarsenha do Ixrovan DF-e.
cd /d "%~dp0"
java -jar lib/alterarsenha.jar %*
