#!/bin/sh
# Inicia o printerconsole do Ixrovan DF-e; o instalador preenche PRINTER_SERVICE_URL.
cd "$(dirname "$0")" || exit 1
exec java -DPRINTER_SERVICE_URL="%s" -jar lib/printerconsole.jar "$@"
