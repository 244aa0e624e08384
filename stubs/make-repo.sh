#!/bin/sh
# Builds an installer repo in the folder R (default: stubs/target/repo) from Maven Central and the
# stand-ins of this folder: R/wildfly, R/ldap, R/dcm4chee, R/dalvelia.
# usage: stubs/make-repo.sh [R]
set -e
R=$(realpath -m "${1:-$(dirname "$0")/target/repo}")
mvn -B -q -f "$(dirname "$0")/pom.xml" package -Drepo.dir="$R"
echo "installer repo: $R"
find "$R" -type f | sort
