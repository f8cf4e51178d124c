#!/usr/bin/env bash
# Stand-in for the production repository server: installs once (into home/, not in git) and
# starts a real Fedora Commons 3.8.1 on localhost:8080, then ingests the objects beside this
# script that the library and its tests rely on. stop.sh stops it.
set -e
here=$(cd "$(dirname "$0")" && pwd)
H=$here/home
export FEDORA_HOME=$H CATALINA_HOME=$H/tomcat CATALINA_PID=$H/tomcat.pid
url=http://localhost:8080/fedora
auth=testuser:PASSWORD_PLACEHOLDER
# Derby writes its log into the working folder.
mkdir -p "$H" && cd "$H"
get() { mvn -B -q dependency:copy -Dartifact=$1 -DoutputDirectory="$2"; }

if [ ! -d "$CATALINA_HOME" ]; then
  mkdir -p "$H/dl/WEB-INF/lib"
  get org.fcrepo:fcrepo-installer:3.8.1 "$H/dl"
  cat > "$H/dl/install.properties" <<PROPS
install.type=custom
unattended=true
fedora.home=$H
fedora.admin.pass=fedoraAdmin
fedora.serverHost=localhost
fedora.serverContext=fedora
apia.auth.required=false
upstream.auth.enabled=false
ssl.available=false
apia.ssl.required=false
apim.ssl.required=false
servlet.engine=included
tomcat.home=$CATALINA_HOME
tomcat.http.port=8080
tomcat.shutdown.port=8005
database=included
database.driver=included
database.username=fedoraAdmin
database.password=fedoraAdmin
database.jdbcURL=jdbc:derby:$H/derby/fedora3;create=true
database.jdbcDriverClass=org.apache.derby.jdbc.EmbeddedDriver
xacml.enabled=false
fesl.authn.enabled=true
fesl.authz.enabled=false
llstore.type=akubra-fs
ri.enabled=true
messaging.enabled=false
deploy.local.services=false
PROPS
  java -jar "$H/dl/fcrepo-installer-3.8.1.jar" "$H/dl/install.properties" > "$H/dl/install.log"
  # Java 17: no endorsed dirs, opened modules, and the web service and RMI classes it dropped.
  sed -i 's/-Djava\.endorsed\.dirs=[^ ]* //' "$CATALINA_HOME/bin/catalina.sh"
  echo 'CATALINA_OPTS="--add-opens=java.base/java.io=ALL-UNNAMED --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.util.concurrent=ALL-UNNAMED --add-opens=java.rmi/sun.rmi.transport=ALL-UNNAMED"' > "$CATALINA_HOME/bin/setenv.sh"
  for a in org.jboss.openjdk-orb:openjdk-orb:8.1.7.Final javax.jws:jsr181-api:1.0-MR1 \
           javax.annotation:javax.annotation-api:1.3.2 javax.xml.ws:jaxws-api:2.2.11; do
    get $a "$H/dl/WEB-INF/lib"
  done
  zip -q -d "$CATALINA_HOME/webapps/fedora.war" WEB-INF/lib/jaxws-api-2.1.jar
  (cd "$H/dl" && zip -q -r "$CATALINA_HOME/webapps/fedora.war" WEB-INF)
  sed -i 's/<Connector port=/<Connector address="127.0.0.1" port=/' "$CATALINA_HOME/conf/server.xml"
  sed -i 's/"pidNamespace" value="changeme"/"pidNamespace" value="o"/; s/"syncUpdates" value="false"/"syncUpdates" value="true"/' "$H/server/config/fedora.fcfg"
  sed -i "s|<users>|<users><user name=\"${auth%%:*}\" password=\"${auth#*:}\"><attribute name=\"fedoraRole\"><value>administrator</value></attribute></user>|" "$H/server/config/fedora-users.xml"
fi

if ! curl -sf "$url/describe" > /dev/null; then
  "$CATALINA_HOME/bin/startup.sh" > /dev/null
  for i in $(seq 120); do
    curl -sf "$url/describe" > /dev/null && break
    sleep 1
  done
fi

# Ingests FOXML from standard input as object $1, unless the repository has it already.
ingest() {
  if ! curl -sf -u $auth "$url/objects/$1?format=xml" > /dev/null; then
    curl -sSf -u $auth -H 'Content-Type: text/xml' --data-binary @- "$url/objects/new"
    echo
  fi
}
for m in Video Audio Picture Container Collection; do
  sed "s/MODEL/$m/g" "$here/cmodel.xml" | ingest cmodel:$m
done
ingest bdef:Asset < "$here/bdef_Asset.xml"
ingest sdep:Asset < "$here/sdep_Asset.xml"
ingest o:20 < "$here/o_20.xml"
