#!/bin/sh
# Inicia o printerservice do Ixrovan DF-e; o instalador preenche PRINTER_DIR.
cd "$(dirname "$0")" || exit 1
exec java -DPRINTER_DIR="%s" -jar lib/printerservice.jar "$@"
