#!/bin/sh
# Stand-in tool from stubs/standinserver: each start appends a line to the stand-in tool log.
echo "$(date '+%Y-%m-%dT%H:%M:%S') demo-editor 100.2 started with: $*" >> "${STANDIN_TOOL_LOG:-${TMPDIR:-/tmp}/standin-tools.log}"
