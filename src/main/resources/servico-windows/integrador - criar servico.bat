@echo off
rem Cria o servico Windows ixrovan-integrador com o procrun (Apache Commons Daemon), que executa java -jar lib/integrador.jar
cd /d "%~dp0"
set PRUNSRV=procrun-x86.exe
if /i "%PROCESSOR_ARCHITECTURE%"=="AMD64" set PRUNSRV=procrun-x64.exe
if /i "%PROCESSOR_ARCHITEW6432%"=="AMD64" set PRUNSRV=procrun-x64.exe
set JAVA_EXE=
for /f "delims=" %%j in ('where java.exe') do if not defined JAVA_EXE set "JAVA_EXE=%%j"
%PRUNSRV% //IS//ixrovan-integrador --DisplayName="Ixrovan DF-e integrador" --Startup=auto --StartMode=exe --StartImage="%JAVA_EXE%" --StartParams="-jar;%SERVICE_PATH%/lib/integrador.jar" --StartPath="%SERVICE_PATH%" --LogPath="%SERVICE_PATH%/logs" --StdOutput=auto --StdError=auto
pause
