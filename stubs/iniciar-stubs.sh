#!/usr/bin/env bash
# Starts the stand-in of the product's artifact repository (stubs/RepositorioStandIn.java: Maven
# repository on http://localhost:8081/repo/, login page on https://repositorio.example/artefatos)
# and the PostgreSQL 15 database the installer's questions point at. Everything it makes is in
# stubs/work/ (keystore, stand-in modules, log, pid). Usage:
#   stubs/iniciar-stubs.sh [--republicar]   start (or restart); --republicar publishes the modules again
#   stubs/iniciar-stubs.sh parar            stop the server (PostgreSQL keeps running)
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
MAIN="$(dirname "$STUBS")"
WORK="$STUBS/work"
REPO="$WORK/repo"
PIDFILE="$WORK/stubs.pid"
LOG="$WORK/stubs.log"
KEYSTORE="$WORK/repositorio.jks"
PORTA_HTTP="${STUB_PORTA_HTTP:-8081}"
PORTA_HTTPS="${STUB_PORTA_HTTPS:-443}"
USUARIO="${STUB_USUARIO:-ixrovan}"
SENHA="${STUB_SENHA:-ixrovan123}"
HOME="${HOME:-$(getent passwd "$(id -un)" | cut -d: -f6)}"
M2="$HOME/.m2/repository"
TOMCAT_VERSAO=9.0.98
DEPENDENCY_PLUGIN=3.8.1
DEPLOY="org.apache.maven.plugins:maven-deploy-plugin:3.1.2:deploy-file"
MODULOS_JAR="liquibase alterarsenha integrador mensageria printerconsole printerservice extrator"
MODULOS_WAR="portal webservice"

msg() { echo "[stubs] $*"; }
mvnq() { mvn -q -B "$@" 2>&1 | sed 's/\x1b\[[0-9;]*m//g'; } # quiet; Maven 3.8 prints colour resets even with -B
falha() { echo "[stubs] ERRO: $*" >&2; exit 1; }

parar() {
	[ -f "$PIDFILE" ] || return 0
	local pid
	pid="$(cat "$PIDFILE")"
	if [ -n "$pid" ] && grep -qs RepositorioStandIn "/proc/$pid/cmdline"; then
		kill "$pid"
		for _ in $(seq 50); do
			kill -0 "$pid" 2>/dev/null || break
			sleep 0.2
		done
		kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
		msg "servidor parado (pid $pid)"
	fi
	rm -f "$PIDFILE"
}

REPUBLICAR=false
case "${1:-}" in
	parar) parar; exit 0 ;;
	--republicar) REPUBLICAR=true ;;
	"") ;;
	*) falha "opção desconhecida: $1 (use: parar | --republicar)" ;;
esac

# a. work folder (ignored by git)
mkdir -p "$WORK"

# b. keystore for https://repositorio.example (also the JVM's trust store for the tests)
if [ ! -f "$KEYSTORE" ]; then
	keytool -genkeypair -noprompt -alias repositorio -keyalg RSA -keysize 2048 -validity 3650 \
		-dname CN=repositorio.example -ext SAN=dns:repositorio.example,dns:localhost \
		-storetype JKS -keystore "$KEYSTORE" -storepass changeit -keypass changeit >/dev/null 2>&1
	rm -f "$WORK/repositorio.crt"
fi
[ -f "$WORK/repositorio.crt" ] ||
	keytool -exportcert -rfc -alias repositorio -keystore "$KEYSTORE" -storepass changeit -file "$WORK/repositorio.crt" >/dev/null 2>&1

# c. stand-in modules, published at the project's version
VERSAO="$(awk '/<artifactId>instalador<\/artifactId>/ { achou = 1; next }
	achou && match($0, /<version>[^<]*<\/version>/) { print substr($0, RSTART + 9, RLENGTH - 19); exit }' "$MAIN/pom.xml")"
[ -n "$VERSAO" ] || falha "versão do projeto não encontrada em $MAIN/pom.xml"

publique() { # artifactId packaging file
	(cd "$WORK/build" && mvnq "$DEPLOY" -Durl="file://$REPO" -DrepositoryId=stubs \
		-DgroupId=ixrovan -DartifactId="$1" -Dversion="$VERSAO" -Dpackaging="$2" -Dfile="$3" -DgeneratePom=true)
}

if $REPUBLICAR || [ ! -d "$REPO/ixrovan/ixrovan/$VERSAO" ]; then
	msg "publicando os módulos stand-in $VERSAO em $REPO"
	rm -rf "$WORK/build" "$REPO/ixrovan"
	mkdir -p "$WORK/build"
	B="$WORK/build"
	for m in $MODULOS_JAR; do
		mkdir -p "$B/$m"
		echo "Stand-in of the $m module of the Ixrovan DF-e suite." > "$B/$m/LEIA-ME.txt"
		jar cf "$B/$m.jar" -C "$B/$m" LEIA-ME.txt
		publique "$m" jar "$B/$m.jar"
	done
	for m in $MODULOS_WAR; do
		mkdir -p "$B/$m/WEB-INF"
		echo "<html><body>Stand-in of the $m module of the Ixrovan DF-e suite.</body></html>" > "$B/$m/index.html"
		cat > "$B/$m/WEB-INF/web.xml" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in of the $m module of the Ixrovan DF-e suite. -->
<web-app xmlns="http://xmlns.jcp.org/xml/ns/javaee" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
	xsi:schemaLocation="http://xmlns.jcp.org/xml/ns/javaee http://xmlns.jcp.org/xml/ns/javaee/web-app_4_0.xsd"
	version="4.0">
	<display-name>$m (stand-in)</display-name>
</web-app>
EOF
		jar cf "$B/$m.war" -C "$B/$m" index.html -C "$B/$m" WEB-INF
		publique "$m" war "$B/$m.war"
	done

	mkdir -p "$B/bd-changes"
	cat > "$B/bd-changes/changelog.xml" <<'EOF'
<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in of the bd-changes module of the Ixrovan DF-e suite: a minimal Liquibase changelog. -->
<databaseChangeLog xmlns="http://www.liquibase.org/xml/ns/dbchangelog"
	xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
	xsi:schemaLocation="http://www.liquibase.org/xml/ns/dbchangelog http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.8.xsd">
</databaseChangeLog>
EOF
	jar cfM "$B/bd-changes.zip" -C "$B/bd-changes" changelog.xml
	publique bd-changes zip "$B/bd-changes.zip"

	# tomcat: the real Apache Tomcat zip, re-rooted at tomcat/, with bin/setenv.sh and bin/setenv.bat
	ZIP_TOMCAT="$M2/org/apache/tomcat/tomcat/$TOMCAT_VERSAO/tomcat-$TOMCAT_VERSAO.zip"
	[ -f "$ZIP_TOMCAT" ] || (cd "$B" && mvnq "org.apache.maven.plugins:maven-dependency-plugin:$DEPENDENCY_PLUGIN:get" \
		-Dartifact="org.apache.tomcat:tomcat:$TOMCAT_VERSAO:zip" -Dtransitive=false)
	[ -f "$ZIP_TOMCAT" ] || falha "não achei $ZIP_TOMCAT"
	mkdir -p "$B/tomcat-zip"
	unzip -q "$ZIP_TOMCAT" -d "$B/tomcat-zip"
	mv "$B/tomcat-zip/apache-tomcat-$TOMCAT_VERSAO" "$B/tomcat-zip/tomcat"
	printf '#!/bin/sh\n# setenv of the repository stand-in'"'"'s tomcat module\nCATALINA_OPTS="-Xmx512m"\n' \
		> "$B/tomcat-zip/tomcat/bin/setenv.sh"
	printf 'set "CATALINA_OPTS=-Xmx512m"\r\n' > "$B/tomcat-zip/tomcat/bin/setenv.bat"
	chmod +x "$B"/tomcat-zip/tomcat/bin/*.sh # so that the unpacked tomcat's scripts run (startup.sh, shutdown.sh)
	(cd "$B/tomcat-zip" && zip -qr "$B/tomcat.zip" tomcat)
	publique tomcat zip "$B/tomcat.zip"

	# release marker, last: its folder tells that the publication is complete
	cat > "$B/ixrovan.pom" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in of the release marker of the Ixrovan DF-e suite. -->
<project xmlns="http://maven.apache.org/POM/4.0.0">
	<modelVersion>4.0.0</modelVersion>
	<groupId>ixrovan</groupId>
	<artifactId>ixrovan</artifactId>
	<version>$VERSAO</version>
	<packaging>pom</packaging>
</project>
EOF
	(cd "$B" && mvnq "$DEPLOY" -Durl="file://$REPO" -DrepositoryId=stubs -Dfile="$B/ixrovan.pom" -DpomFile="$B/ixrovan.pom")
	grep -q "<release>" "$REPO/ixrovan/ixrovan/maven-metadata.xml" ||
		falha "$REPO/ixrovan/ixrovan/maven-metadata.xml sem <release>"
fi

# d. maven-dependency-plugin (copy-dependencies, copy, unpack) and its dependencies in ~/.m2
A="$WORK/aquecimento"
MARCA="$A/feito-$DEPENDENCY_PLUGIN-$VERSAO"
if [ ! -f "$MARCA" ] || [ ! -f "$M2/org/apache/maven/plugins/maven-dependency-plugin/$DEPENDENCY_PLUGIN/maven-dependency-plugin-$DEPENDENCY_PLUGIN.jar" ]; then
	msg "baixando o maven-dependency-plugin $DEPENDENCY_PLUGIN para $M2"
	rm -rf "$A"
	mkdir -p "$A"
	cat > "$A/pom.xml" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<!-- Throwaway project of stubs/iniciar-stubs.sh: brings the plugin the installer's embedded Maven needs into ~/.m2. -->
<project xmlns="http://maven.apache.org/POM/4.0.0">
	<modelVersion>4.0.0</modelVersion>
	<groupId>stubs</groupId>
	<artifactId>aquecimento</artifactId>
	<version>1</version>
	<packaging>pom</packaging>
	<repositories>
		<repository><id>stubs</id><url>file://$REPO</url></repository>
	</repositories>
	<dependencies>
		<dependency><groupId>ixrovan</groupId><artifactId>liquibase</artifactId><version>$VERSAO</version></dependency>
	</dependencies>
	<build>
		<plugins>
			<plugin>
				<groupId>org.apache.maven.plugins</groupId>
				<artifactId>maven-dependency-plugin</artifactId>
				<version>$DEPENDENCY_PLUGIN</version>
				<configuration>
					<outputDirectory>\${project.build.directory}/saida</outputDirectory>
					<artifactItems>
						<artifactItem><groupId>ixrovan</groupId><artifactId>bd-changes</artifactId><version>$VERSAO</version><type>zip</type></artifactItem>
					</artifactItems>
				</configuration>
			</plugin>
		</plugins>
	</build>
</project>
EOF
	(cd "$A" && mvnq dependency:copy-dependencies dependency:copy dependency:unpack)
	[ -f "$A/target/saida/changelog.xml" ] || falha "o aquecimento em $A não desempacotou bd-changes"
	touch "$MARCA"
fi

# e. PostgreSQL 15 with role ixrovan / ixrovan and database ixrovan_dfe
if ! command -v pg_lsclusters >/dev/null || [ ! -x /usr/lib/postgresql/15/bin/postgres ]; then
	falha "PostgreSQL 15 não está instalado (apt-get install postgresql-15; .ci/run o instala)"
fi
cluster() { pg_lsclusters -h | awk '$1 == "15" && $2 == "main" { print $'"$1"' }'; }
[ -n "$(cluster 2)" ] || pg_createcluster 15 main >/dev/null
[ "$(cluster 4)" = online ] || pg_ctlcluster 15 main start
PG_PORTA="$(cluster 3)"
[ "$PG_PORTA" = 5432 ] || msg "AVISO: o cluster 15/main escuta na porta $PG_PORTA, não 5432"
comopostgres() { (cd / && runuser -u postgres -- psql -p "$PG_PORTA" -v ON_ERROR_STOP=1 -qAt "$@"); }
comopostgres -c "DO \$\$ BEGIN
	IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'ixrovan') THEN CREATE ROLE ixrovan LOGIN PASSWORD 'ixrovan';
	ELSE ALTER ROLE ixrovan LOGIN PASSWORD 'ixrovan'; END IF; END \$\$;"
[ -n "$(comopostgres -c "SELECT 1 FROM pg_database WHERE datname = 'ixrovan_dfe'")" ] ||
	comopostgres -c "CREATE DATABASE ixrovan_dfe OWNER ixrovan"
PGPASSWORD=ixrovan psql -h 127.0.0.1 -p "$PG_PORTA" -U ixrovan -d ixrovan_dfe -qAtc 'select 1' >/dev/null ||
	falha "o usuário ixrovan não entra no banco ixrovan_dfe por 127.0.0.1:$PG_PORTA"

# f. the server, in the background
parar
cd "$MAIN"
STUB_USUARIO="$USUARIO" STUB_SENHA="$SENHA" setsid nohup java "$STUBS/RepositorioStandIn.java" \
	--porta-http="$PORTA_HTTP" --porta-https="$PORTA_HTTPS" --repo="$REPO" --keystore="$KEYSTORE" \
	> "$LOG" 2>&1 < /dev/null &
echo $! > "$PIDFILE"

codigo() { curl -sk -o /dev/null -w '%{http_code}' --max-time 2 "$1" || true; } # url -> HTTP status
for _ in $(seq 60); do
	if [ "$(codigo "http://localhost:$PORTA_HTTP/repo/")" = 401 ] &&
		[ "$(codigo "https://localhost:$PORTA_HTTPS/artefatos")" = 401 ]; then
		msg "pronto: repositório http://localhost:$PORTA_HTTP/repo/ e https://repositorio.example:$PORTA_HTTPS/artefatos" \
			"(usuário $USUARIO, senha $SENHA; hosts $STUBS/hosts, trust store $KEYSTORE senha changeit);" \
			"PostgreSQL localhost:$PG_PORTA banco ixrovan_dfe usuário ixrovan senha ixrovan; log $LOG"
		exit 0
	fi
	grep -qs RepositorioStandIn "/proc/$(cat "$PIDFILE")/cmdline" || break
	sleep 0.5
done
tail -n 20 "$LOG" >&2 || true
falha "o servidor não respondeu em http://localhost:$PORTA_HTTP/repo/ e https://localhost:$PORTA_HTTPS/artefatos"
