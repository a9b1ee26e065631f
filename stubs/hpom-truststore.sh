#!/bin/sh
# Stand-in for HPOM's own JRE trust store, which SSLConnection and HttpQuerySender read and write
# at /opt/OV/nonOV/jre/b/lib/security/cacerts (password changeit). HPOM is not installed here:
# this puts a fresh copy of the JDK's cacerts at that path (run as root).
set -e
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
mkdir -p /opt/OV/nonOV/jre/b/lib/security
cp -f "$java_home/lib/security/cacerts" /opt/OV/nonOV/jre/b/lib/security/cacerts
echo "HPOM trust store stand-in: /opt/OV/nonOV/jre/b/lib/security/cacerts"
