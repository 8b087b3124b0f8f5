#!/bin/sh
# Inicia o extrator do Ixrovan DF-e.
cd "$(dirname "$0")" || exit 1
exec java -jar lib/extrator.jar "$@"
