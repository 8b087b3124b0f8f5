#!/bin/sh
# Inicia o instalador do Ixrovan DF-e.
cd "$(dirname "$0")" || exit 1
exec java -Dmaven.multiModuleProjectDirectory=. -jar instalador.jar "$@"
