#!/bin/sh
# Stand-in for stop-triplestore.bat (its argument, the store name, is ignored). Asks the server
# configured in ./config/tsc.properties to shut down through its management endpoint.
root=$(cd "$(dirname "$0")/../.." && pwd)
exec java -cp "$root/target/classes:$root/target/lib/*" com.calvilia.triplestore.TripleStoreConnector stop
