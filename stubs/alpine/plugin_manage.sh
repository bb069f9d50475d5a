#!/bin/sh
# A stand-in for /sbin/plugin_manage.sh of the Alpine bundle the vendor's cloud serves
# (alpine_resources_bundle, not served here; stubs/chatserver/Cloud.kt puts this file in the stand-in's
# bundle). The app runs it under proot as `ash /sbin/plugin_manage.sh <id> <action>` for the plugin
# folder /plugins/<id>: "start" runs the plugin's main.sh in its folder, "start info" has main.sh
# write the plugin's info.json there (its errors in /root/.plugin_manage.stderr, which the app
# reads), "init" has nothing to install for these plugins. The folders are found from this script's
# own path, so it also works where only the path given to it is the root file system's.
root=$(dirname "$0")/..
cd "$root/plugins/$1" || exit 1
case "$2" in
  start) exec sh main.sh ;;
  "start info") mkdir -p "$root/root"; sh main.sh info 2> "$root/root/.plugin_manage.stderr" ;;
  init) ;;
  *) echo "plugin_manage.sh: unknown action $2" >&2; exit 1 ;;
esac
