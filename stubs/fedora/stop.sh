#!/usr/bin/env bash
# Stops the local repository that start.sh started (the stand-in for the production server).
H=$(cd "$(dirname "$0")" && pwd)/home
export FEDORA_HOME=$H CATALINA_HOME=$H/tomcat CATALINA_PID=$H/tomcat.pid
[ -f "$CATALINA_PID" ] && "$CATALINA_HOME/bin/shutdown.sh" 20 -force > /dev/null
