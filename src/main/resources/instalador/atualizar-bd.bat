@echo off
rem Atualiza o banco de dados com o Liquibase da pasta bd/ e seu liquibase.properties.
cd /d "%~dp0"
cd bd
java -cp "liquibase.jar;lib/*" liquibase.integration.commandline.Main --defaultsFile=liquibase.properties update
