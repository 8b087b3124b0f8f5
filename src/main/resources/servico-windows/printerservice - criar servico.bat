@echo off
rem Cria o servico Windows ixrovan-printerservice com o procrun (Apache Commons Daemon), que executa java -jar lib/printerservice.jar
cd /d "%~dp0"
set PRUNSRV=procrun-x86.exe
if /i "%PROCESSOR_ARCHITECTURE%"=="AMD64" set PRUNSRV=procrun-x64.exe
if /i "%PROCESSOR_ARCHITEW6432%"=="AMD64" set PRUNSRV=procrun-x64.exe
set JAVA_EXE=
for /f "delims=" %%j in ('where java.exe') do if not defined JAVA_EXE set "JAVA_EXE=%%j"
%PRUNSRV% //IS//ixrovan-printerservice --DisplayName="Ixrovan DF-e printerservice" --Startup=auto --StartMode=exe --StartImage="%JAVA_EXE%" --StartParams="-jar;%SERVICE_PATH%/lib/printerservice.jar" --StartPath="%SERVICE_PATH%" --LogPath="%SERVICE_PATH%/logs" --StdOutput=auto --StdError=auto
pause
