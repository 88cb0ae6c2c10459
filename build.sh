#!/usr/bin/env bash
# Installs the Debian packages the start and the tests need when missing, finds JDK 25, builds the
# stand-in natives and both jars, checks the shaders and runs all tests.
set -euo pipefail
cd "$(dirname "$0")"
missing=()
for package in xvfb xauth xdotool mesa-vulkan-drivers libvulkan1 glslang-tools; do
  dpkg -s "$package" >/dev/null 2>&1 || missing+=("$package")
done
if ((${#missing[@]})); then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi
JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)"
export JAVA_HOME
bash stubs/native/build.sh
for shader in src/main/resources/assets/upscaled/shaders/core/*.fsh; do
  glslangValidator -S frag "$shader"
done
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1920x1080x24" mvn -B -ntp verify "$@"
fi
exec mvn -B -ntp verify "$@"
