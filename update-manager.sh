#!/usr/bin/env bash
# Starts the handlers' host, the Eclipse Update Manager's standalone application, on the product root
# in TWG_ROOT.  On first use it lays the update manager (the bundles that `mvn package` copied into
# target/update-manager) into $TWG_ROOT/lwi/runtime/USMiMain/eclipse.  Its arguments go on to the
# update application, e.g. -command install -featureId ID -version V -from file:/abs/site/
# (disable, enable and uninstall need -to file:$TWG_ROOT/lwi/runtime/USMiMain/eclipse/).
# jdbc/ProxyDS is served by simple-jndi from stubs/jdbc/ProxyDS.properties, on the embedded Derby
# database $TWG_ROOT/database/ProxyDS.
set -e
here=$(cd "$(dirname "$0")" && pwd)
: "${TWG_ROOT:?set TWG_ROOT to the product root}"
mkdir -p "$TWG_ROOT/database"
root=$(cd "$TWG_ROOT" && pwd)
eclipse="$root/lwi/runtime/USMiMain/eclipse"
if [ ! -f "$eclipse/configuration/config.ini" ]; then
    if [ ! -d "$here/target/update-manager/plugins" ]; then
        echo "update-manager.sh: run 'mvn -B package' in $here first" >&2
        exit 1
    fi
    mkdir -p "$eclipse/plugins" "$eclipse/configuration"
    cp "$here"/target/update-manager/plugins/*.jar "$eclipse/plugins/"
    printf '%s\n' "osgi.bundles=org.eclipse.equinox.common@2:start,org.eclipse.update.configurator@3:start,org.eclipse.core.runtime@start" \
        "osgi.bundles.defaultStartLevel=4" > "$eclipse/configuration/config.ini"
fi
exec java -cp "$here/target/update-manager/lib/*" \
    -Dtwg.directory.root="$root" \
    -Djava.naming.factory.initial=org.osjava.sj.SimpleJndiContextFactory \
    -Dorg.osjava.sj.root="$here/stubs" -Dorg.osjava.sj.delimiter=/ \
    -Dderby.system.home="$root/database" \
    org.eclipse.equinox.launcher.Main -install "$eclipse" -configuration "$eclipse/configuration" \
    -application org.eclipse.update.core.standaloneUpdate -consoleLog "$@"
