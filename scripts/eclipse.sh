#!/usr/bin/env bash
# Assembles an Eclipse 3.3 runtime from the Maven Central jars (copied by `mvn package` into
# target/deps) with the built plug-in and the stand-ins of stubs/, then:
#   start [WORKSPACE]  runs the workbench on WORKSPACE (default target/workspace) on $DISPLAY
#   test               runs the in-runtime tests: headless, then the UI ones (under Xvfb when no
#                      DISPLAY is set); prints "N passed, N failed"; exits 1 when one fails
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
RT=$ROOT/target/runtime
MODE=${1:-start}

jar_of() { ls "$ROOT"/target/deps/$1-*.jar | head -n 1; }

assemble() {
  rm -rf "$RT/plugins" "$RT/stubs"
  mkdir -p "$RT/plugins" "$RT/stubs"
  for j in "$ROOT"/target/deps/*.jar; do
    case "$(basename "$j")" in org.eclipse.osgi-*|com.ibm.icu.icu4j-*|junit.junit-*|org.hamcrest.*) ;; *) cp "$j" "$RT/plugins/" ;; esac
  done
  cp "$ROOT"/target/com.privavik.eclipse.core.common-*.jar "$RT/plugins/"
  # com.ibm.icu 3.6.1 as a bundle: the served icu4j jar with a bundle manifest (stubs/com.ibm.icu).
  cp "$(jar_of com.ibm.icu.icu4j)" "$RT/plugins/com.ibm.icu_3.6.1.jar"
  jar ufm "$RT/plugins/com.ibm.icu_3.6.1.jar" "$ROOT/stubs/com.ibm.icu/MANIFEST.MF" 2>/dev/null
  # The IDE application stand-in bundle (stubs/org.eclipse.ui.ide.application).
  local ide=$ROOT/stubs/org.eclipse.ui.ide.application
  mkdir -p "$RT/stubs/ide"
  javac -nowarn -Xlint:none --release 8 -encoding UTF-8 -cp "$RT/plugins/*:$(jar_of org.eclipse.osgi)" -d "$RT/stubs/ide" $(find "$ide/src" -name '*.java')
  cp "$ide/plugin.xml" "$RT/stubs/ide/"
  jar cfm "$RT/plugins/org.eclipse.ui.ide.application_1.0.0.jar" "$ide/META-INF/MANIFEST.MF" -C "$RT/stubs/ide" .
}

# config.ini for a configuration folder $1; extra framework properties follow as arguments
configure() {
  local conf=$1; shift
  rm -rf "$conf"; mkdir -p "$conf"
  local osgi bundles="" b
  osgi=$(jar_of org.eclipse.osgi)
  for b in "$RT"/plugins/*.jar; do
    case "$(basename "$b")" in
      org.eclipse.equinox.common-*) bundles+="reference:file:$b@2:start," ;;
      org.eclipse.core.runtime-3*) bundles+="reference:file:$b@start," ;;
      *) bundles+="reference:file:$b," ;;
    esac
  done
  {
    echo "osgi.bundles=${bundles%,}"
    echo "osgi.bundles.defaultStartLevel=4"
    echo "osgi.java.profile=jar:file:$osgi!/JavaSE-1.6.profile"
    echo "osgi.os=linux"; echo "osgi.ws=gtk"; echo "osgi.arch=x86_64"
    echo "eclipse.ignoreApp=false"; echo "osgi.configuration.cascaded=false"
    echo "org.eclipse.update.reconcile=false"
    echo "osgi.install.area=file:$RT/"
    echo "osgi.framework=file:$osgi"
    for b in "$@"; do echo "$b"; done
  } > "$conf/config.ini"
}

run_eclipse() { # configuration workspace application [args...]
  local conf=$1 ws=$2 app=$3; shift 3
  GTK2_RC_FILES=$RT/gtkrc java -Dosgi.noShutdown=false -jar "$(jar_of org.eclipse.osgi)" -configuration "file:$conf/" -data "$ws" \
    -application "$app" -consoleLog -noSplash "$@"
}

test_bundle() {
  local tb=$RT/stubs/tests
  mkdir -p "$tb/lib"
  cp -r "$ROOT/target/test-classes/." "$tb/"
  rm -rf "$tb/org"   # the IDE application stand-in's classes live in their own bundle
  cp "$(jar_of junit.junit)" "$tb/lib/junit.jar"
  cp "$(jar_of org.hamcrest.hamcrest-core)" "$tb/lib/hamcrest-core.jar"
  jar cfm "$RT/plugins/com.privavik.eclipse.core.common.tests_1.0.0.jar" "$ROOT/src/test/bundle/MANIFEST.MF" -C "$tb" .
}

assemble
echo 'gtk-print-backends = "none"' > "$RT/gtkrc"

case "$MODE" in
  start)
    WS=${2:-$ROOT/target/workspace}
    configure "$RT/configuration"
    run_eclipse "$RT/configuration" "$WS" org.eclipse.ui.ide.application.workbench
    ;;
  test)
    test_bundle
    # The tests begin behind the plug-in's start check: its failed activation is only logged.
    configure "$RT/test-configuration" "osgi.compatibility.errorOnFailedStart=false"
    results=$RT/test-results; rm -rf "$results" "$RT/test-workspace"; mkdir -p "$results"
    (unset DISPLAY; run_eclipse "$RT/test-configuration" "$RT/test-workspace/headless" \
       com.privavik.eclipse.core.common.tests.app -suite headless -result "$results/headless") || true
    if [ "$(uname -m)" = x86_64 ]; then
      if [ -n "${DISPLAY:-}" ]; then
        run_eclipse "$RT/test-configuration" "$RT/test-workspace/ui" \
          com.privavik.eclipse.core.common.tests.app -suite ui -result "$results/ui" || true
      else
        xvfb-run -a -s "-screen 0 1280x1024x24" bash -c "$(declare -f jar_of run_eclipse); ROOT='$ROOT' RT='$RT'; run_eclipse '$RT/test-configuration' '$RT/test-workspace/ui' com.privavik.eclipse.core.common.tests.app -suite ui -result '$results/ui'" || true
      fi
    else
      echo "UI tests skipped: SWT 3.3 exists for x86_64 only"
      (unset DISPLAY; run_eclipse "$RT/test-configuration" "$RT/test-workspace/ui" \
         com.privavik.eclipse.core.common.tests.app -suite ui -skip -result "$results/ui") || true
    fi
    passed=0 failed=0 skipped=0
    for s in headless ui; do
      if [ -f "$results/$s" ]; then
        read -r p f k < "$results/$s"; passed=$((passed + p)); failed=$((failed + f)); skipped=$((skipped + k))
      else
        echo "suite $s did not finish"; failed=$((failed + 1))
      fi
    done
    if [ "$skipped" -gt 0 ]; then echo "$passed passed, $failed failed, $skipped skipped"; else echo "$passed passed, $failed failed"; fi
    [ "$failed" -eq 0 ]
    ;;
  *) echo "usage: $0 start [WORKSPACE] | test" >&2; exit 2 ;;
esac
