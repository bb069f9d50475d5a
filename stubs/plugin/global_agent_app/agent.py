# A stand-in for the agent app global_agent_app (the vendor's plugin that runs the local agents, not
# served), on the test plugin runtime plugin.py (its frames, send and log). At start it asks the app
# for the current agent over JSON-RPC (getCurrentAgent on RPC_PORT: one JSON line per request and
# per answer), registers on the plugin socket (THING_PORT) as the plugin of its info.json, with the
# method send_user_message, and reports setState "ready". Each message it gets is answered in the
# chat through the app's JSON-RPC methods: setState start, addMessageRobot with a reply made from
# the agent's name, prompt and memory and the text, setState end. Run with python3 by main.sh.
import json, os, socket
from plugin import frames, log, send

HERE = os.path.dirname(os.path.abspath(__file__))
rpc = socket.create_connection((os.environ.get("RPC_HOST", "127.0.0.1"), int(os.environ["RPC_PORT"])))
answers = rpc.makefile("r", encoding="utf-8")
calls = 0


def call(method, **params):
    global calls
    calls += 1
    request = {"jsonrpc": "2.0", "method": method, "params": params, "id": str(calls)}
    rpc.sendall((json.dumps(request) + "\n").encode())
    answer = json.loads(answers.readline())
    if answer.get("error"):
        raise RuntimeError("%s: %s" % (method, answer["error"]))
    return answer.get("result")


def state(name, agent):
    call("setState", stateJson={"agent": name, "plugin": agent})


def reply(agent, text):
    # the agent's model: it answers as the agent, from its prompt and memory, to the words it heard
    said = "%s heard \"%s\" (%d words). %s" % (agent.get("name"), text, len(text.split()), agent.get("prompt", ""))
    return said + (" I remember: %s." % agent["memory"] if agent.get("memory") else "")


def main():
    agent = json.loads(call("getCurrentAgent")).get("agent", {})
    info = json.load(open(os.path.join(HERE, "info.json")))
    log("agent %s" % agent.get("name"))
    sock = socket.create_connection((os.environ.get("THING_HOST", "127.0.0.1"), int(os.environ["THING_PORT"])))
    send(sock, {"action": "register", "plugin": info, "install": {"id": info["id"]}})
    state("ready", info["name"])
    for msg in frames(sock):
        if msg.get("action") == "callPluginMethod" and msg.get("methodName") == "send_user_message":
            text = msg["parameters"]["original_input"]
            log("message " + text)
            state("start", info["name"])
            call("addMessageRobot", content=reply(agent, text))
            state("end", info["name"])


if __name__ == "__main__":
    main()
