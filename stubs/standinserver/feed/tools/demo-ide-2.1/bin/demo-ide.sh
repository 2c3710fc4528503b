#!/bin/sh
# Stand-in tool from stubs/standinserver: each start appends a line to the stand-in tool log, with the VM options file it was handed.
echo "$(date '+%Y-%m-%dT%H:%M:%S') demo-ide 200.2 started with: $* (VM options file: ${DEMO_IDE_VM_OPTIONS:-none})" >> "${STANDIN_TOOL_LOG:-${TMPDIR:-/tmp}/standin-tools.log}"
