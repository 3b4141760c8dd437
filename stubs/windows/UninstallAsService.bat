#!/bin/sh
# Stand-in for UninstallAsService.bat: removes the state file "service" written by the
# InstallAsService.bat stand-in.
root=$(cd "$(dirname "$0")/../.." && pwd)
state=${TSC_STUB_STATE:-$root/target/windows-stubs}
rm -f "$state/service" "$state/service.pid"
echo "Successfully uninstalled service 'Triplestore Basic'."
