#!/bin/bash
# Stand-in from stubs/standinserver for a new build of this app, version 1.1.0: the package of the feed's self-update
# entry. Started by the app's hand-over (main() in an older build), it runs the java line of that build, its parent
# process, again with lib/, which holds a build.properties of version 1.1.0, ahead on the class path. Each start also
# appends a line to the stand-in tool log.
echo "$(date '+%Y-%m-%dT%H:%M:%S') self-update 1.1.0 started with: $*" >> "${STANDIN_TOOL_LOG:-${TMPDIR:-/tmp}/standin-tools.log}"
lib="$(cd "$(dirname "$0")/../lib" && pwd)"
line=()
while IFS= read -r -d '' arg; do
  case "$previous" in -cp|-classpath|--class-path) arg="$lib:$arg" ;; esac
  line+=("$arg")
  previous="$arg"
done < "/proc/$PPID/cmdline"
exec "${line[@]}"
