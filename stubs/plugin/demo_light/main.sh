#!/bin/sh
# A stand-in store plugin (test scope): the app's plugins are archives run under proot in an Alpine
# root file system; this one is served by stubs/chatserver/Plugins.kt. `main.sh info` writes the
# plugin's description, info.json, into its own folder (the working directory the app gives it);
# without an argument, as the app starts it, it runs the socket-protocol plugin ../plugin.py (linked).
case "$1" in
  info)
    cat > info.json <<'JSON'
{"id":"demo_light","name":"demo_light","title":"Demo light","summary":"A lamp","description":"A lamp that can be switched",
 "properties":{"power":{"type":"boolean","description":"Whether the lamp is on"}},
 "methods":{"turn_on":{"description":"Switch the lamp on","parameters":{}}}}
JSON
    ;;
  "") exec python3 plugin.py ;;
esac
