#!/bin/sh
# Stand-in for InstallAsService.bat: marks the service "Triplestore Basic" as installed by writing
# the state file "service" (holding the start type, e.g. auto) that the sc and net stand-ins read.
root=$(cd "$(dirname "$0")/../.." && pwd)
state=${TSC_STUB_STATE:-$root/target/windows-stubs}
mkdir -p "$state"
echo "${1:-demand}" > "$state/service"
echo "Service 'Triplestore Basic' successfully installed."
