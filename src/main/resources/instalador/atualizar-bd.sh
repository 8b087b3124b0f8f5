#!/bin/sh
# Atualiza o banco de dados com o Liquibase da pasta bd/ e seu liquibase.properties.
cd "$(dirname "$0")" || exit 1
cd bd || exit 1
exec java -cp "liquibase.jar:lib/*" liquibase.integration.commandline.Main --defaultsFile=liquibase.properties update
