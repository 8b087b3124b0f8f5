#!/bin/sh
# Inicia o integrador do Ixrovan DF-e.
cd "$(dirname "$0")" || exit 1
exec java -jar lib/integrador.jar "$@"
