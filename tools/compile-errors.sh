#!/usr/bin/env bash
# Compiles the whole tree (the left-out list ignored) and prints the errors grouped by part.
#   tools/compile-errors.sh [PART-PATH-PREFIX ...]    e.g. com/beltalia/emismobile/entities
#   LIST=1 tools/compile-errors.sh ...                 only the files with errors, one per line
# Kotlin errors come first; javac runs (and reports) only once Kotlin compiles.
set -uo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
[ -f "$HOME/.m2/repository/com/beltalia/emismobile/android-libs/1.0/android-libs-1.0.jar" ] ||
  mvn -q -B -o install -N >/dev/null 2>&1 || mvn -q -B -pl android-libs -am install -DskipTests >/dev/null
mvn -B -o -Pall -pl app compile >"$log" 2>&1
sed -nE 's#^\[ERROR\] .*/target/included-src/([^:]+)(: \(([0-9]+), ([0-9]+)\)|:\[([0-9]+),([0-9]+)\]) (.*)$#\1:\3\5: \7#p' "$log" |
  sort -u -t: -k1,1 -k2,2n -k3 > "$log.err"
filter() { if [ $# -eq 0 ]; then cat; else grep -E "^($(IFS='|'; echo "$*"))"; fi; }
if [ -n "${LIST:-}" ]; then cut -d: -f1 "$log.err" | sort -u | filter "$@"; exit 0; fi
filter "$@" < "$log.err" | awk -F: '{ split($1, p, "/"); part = (p[1]=="com") ? p[4] : p[1]; if (part != last) { print "== " part; last = part } print }'
echo "-- $(filter "$@" < "$log.err" | wc -l) errors in $(filter "$@" < "$log.err" | cut -d: -f1 | sort -u | wc -l) files"
grep -q "BUILD SUCCESS" "$log" && echo "BUILD SUCCESS"
rm -f "$log" "$log.err"
