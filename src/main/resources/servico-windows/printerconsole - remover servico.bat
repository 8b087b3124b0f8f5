@echo off
rem Remove o servico Windows ixrovan-printerconsole (procrun)
cd /d "%~dp0"
set PRUNSRV=procrun-x86.exe
if /i "%PROCESSOR_ARCHITECTURE%"=="AMD64" set PRUNSRV=procrun-x64.exe
if /i "%PROCESSOR_ARCHITEW6432%"=="AMD64" set PRUNSRV=procrun-x64.exe
%PRUNSRV% //DS//ixrovan-printerconsole
pause
