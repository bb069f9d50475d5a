# A test plugin (stand-in for a downloaded plugin, which no registry serves). It speaks the plugin
# socket protocol of rpc/ServerAcceptLoop: frames of one type byte (1 = JSON text), a little-endian
# 4-byte length and the payload. On THING_PORT it registers itself and one MCP tool "add_numbers",
# answers callMcpTool / config / property calls by their "uuid", and on a second connection (a
# listener without "plugin", so type 0) receives the broadcast cloud events. It appends everything
# it gets to plugin.log in its folder. getPluginConfig answers with the schema the app's settings
# page is built from (plugin/config/model), the current values as defaults; savePluginConfig
# stores the values in settings.json in its folder, read back at start. Run with python3 by main.sh.
import json, os, socket, struct, sys, threading

NAME = "test_plugin"
LOG = os.path.join(os.path.dirname(os.path.abspath(__file__)), "plugin.log")
config = {"greeting": "hello"}
lock = threading.Lock()

# the rest of its settings, and the values Save stored last time
config.update({"volume": 5, "loud": False, "voice": 0, "days": [0], "speed": 50})
SAVED = os.path.join(os.path.dirname(LOG), "settings.json")
if os.path.exists(SAVED):
    config.update(json.load(open(SAVED)))


def log(line):
    with lock, open(LOG, "a") as f:
        f.write(line + "\n")


def send(sock, obj):
    data = json.dumps(obj).encode()
    sock.sendall(struct.pack("<BI", 1, len(data)) + data)


def frames(sock):
    buf = b""
    while True:
        chunk = sock.recv(4096)
        if not chunk:
            return
        buf += chunk
        while len(buf) >= 5:
            kind, size = struct.unpack("<BI", buf[:5])
            if len(buf) < 5 + size:
                break
            body, buf = buf[5:5 + size], buf[5 + size:]
            if kind == 1:
                yield json.loads(body.decode())


def answer(msg):
    action = msg.get("action")
    if action == "callMcpTool":
        # each argument comes as {"type": ..., "value": ...} (mcp/RemoteCallCoroutine)
        args = {k: v["value"] for k, v in msg.get("arguments", {}).items()}
        result = args.get("a", 0) + args.get("b", 0)
        log("call %s %s = %s" % (msg.get("name"), json.dumps(args, sort_keys=True), result))
        return {"success": True, "message": str(result)}
    if action == "getPluginConfig":
        return {"success": True, "configJson": {"title": "Test plugin", "version": 1, "sections": [
            {"title": "General", "items": [
                {"type": "text", "key": "greeting", "title": "Greeting", "required": True,
                 "default": config["greeting"]},
                {"type": "number", "key": "volume", "title": "Volume", "min": 0, "max": 10,
                 "default": config["volume"]},
                {"type": "switch", "key": "loud", "title": "Loud", "default": config["loud"]}]},
            {"title": "Voice", "items": [
                {"type": "single_choice", "key": "voice", "title": "Voice", "options": ["a", "b"],
                 "default": config["voice"]},
                {"type": "multi_choice", "key": "days", "title": "Days", "options": ["Mon", "Tue"],
                 "default": config["days"]},
                {"type": "slider", "key": "speed", "title": "Speed", "min": 0, "max": 100, "step": 1,
                 "default": config["speed"]}]}]}}
    if action == "setPluginConfig":
        item = msg["configJson"]
        config[item["key"]] = item["value"]
        log("set %s=%s" % (item["key"], item["value"]))
        return {"success": True, "message": "ok"}
    if action == "savePluginConfig":
        with open(SAVED, "w") as f:
            json.dump(config, f, sort_keys=True)
        log("save " + json.dumps(config, sort_keys=True))
        return {"success": True, "message": "saved"}
    if action == "setPluginEnabled":
        log("enabled %s" % msg.get("enabled"))
        return {"success": True, "message": "ok"}
    if action == "getPluginProperty":
        return {"success": True, "value": config.get(msg.get("propertyName"))}
    return {"success": False, "message": "unknown action %s" % action}


def listen_events(host, port):
    sock = socket.create_connection((host, port))
    send(sock, {"action": "register"})
    for msg in frames(sock):
        log("event " + json.dumps(msg, sort_keys=True))


def main():
    global NAME
    # the name its info.json gives it: the app addresses the plugin by it
    NAME = json.load(open(os.path.join(os.path.dirname(LOG), "info.json"))).get("name", NAME)
    host, port = os.environ.get("THING_HOST", "127.0.0.1"), int(os.environ["THING_PORT"])
    log("start THING_PORT=%s RPC_PORT=%s" % (port, os.environ.get("RPC_PORT")))
    threading.Thread(target=listen_events, args=(host, port), daemon=True).start()
    sock = socket.create_connection((host, port))
    send(sock, {"action": "register", "plugin": {"name": NAME}})
    send(sock, {"action": "register_mcp_tools", "tools": [{
        "name": "add_numbers", "description": "Adds two numbers",
        "inputSchema": {"type": "object", "properties": {
            "a": {"type": "integer", "description": "first"},
            "b": {"type": "integer", "description": "second"}}, "required": ["a", "b"]}}]})
    for msg in frames(sock):
        reply = answer(msg)
        reply["uuid"] = msg.get("uuid")
        send(sock, reply)


if __name__ == "__main__":
    main()
