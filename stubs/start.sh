#!/usr/bin/env bash
# Builds the plugin and the stand-ins, then starts the stand-in proxy in run/ with the plugin jar
# in run/plugins/, and the web stand-in on this machine for the update check and {ip}.
# Usage: bash stubs/start.sh [latest version the web stand-in answers]; WEB_PORT sets its port.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -f stubs/pom.xml package
mvn -q -B package
mkdir -p run/plugins/IPWhiteList run/plugins/bStats
cp target/IPWhiteList.jar run/plugins/
web=${WEB_PORT:-8765}
#On the first start, point the plugin's web addresses at the web stand-in
if [ ! -f run/plugins/IPWhiteList/config.yml ]; then
    unzip -p target/IPWhiteList.jar config.yml | sed -e "s#^ipWebsite: .*#ipWebsite: 'http://127.0.0.1:$web/ip'#" \
        -e "s#^  url: .*#  url: 'http://127.0.0.1:$web/version'#" > run/plugins/IPWhiteList/config.yml
fi
#bStats would send its data to bstats.org
[ -f run/plugins/bStats/config.yml ] || echo 'enabled: false' > run/plugins/bStats/config.yml
java -cp stubs/target/bungee-standin.jar standin.WebStandIn "$web" "${1:-1.0.0}" &
web_pid=$!
until (exec 3<>/dev/tcp/127.0.0.1/$web) 2>/dev/null; do sleep 0.2; done
trap 'kill $web_pid' EXIT
cd run && java -jar ../stubs/target/bungee-standin.jar
