#!/bin/sh
# Inicia a mensageria do Ixrovan DF-e.
cd "$(dirname "$0")" || exit 1
exec java -jar lib/mensageria.jar "$@"
