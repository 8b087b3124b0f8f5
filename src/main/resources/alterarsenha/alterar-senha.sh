#!/bin/sh
# Executa o alterarsenha do Ixrovan DF-e.
cd "$(dirname "$0")" || exit 1
exec java -jar lib/alterarsenha.jar "$@"
