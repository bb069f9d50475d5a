#!/bin/sh
# A stand-in for the agent app global_agent_app (the vendor's plugin, not served), which the Alpine
# bundle brings (stubs/chatserver/Cloud.kt) and /sbin/plugin_manage.sh starts as the app loads a
# local agent: it runs agent.py, on the plugin runtime ../plugin.py (linked).
exec python3 agent.py
