#!/usr/bin/env python3
"""Stand-in for a local Ollama server, for tries and CI where no Ollama or model can be had.

Answers POST /api/chat in Ollama's streaming format (one JSON object per line, the last with
"done": true). Each reply is built from the request: it takes up the last user message and names
the model, and stops after num_predict words (the output limit the client sends). It runs no model.

    python3 stubs/ollama_stub.py [--port 11434]
"""
import argparse
import json
import random
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OPENERS = ["Well,", "Hm,", "Oh,", "Right,", "So,"]


def build_reply(model, messages):
    """Words of a reply to the last user message, in the voice set by the system message."""
    user = next((m.get("content", "") for m in reversed(messages) if m.get("role") == "user"), "")
    system = next((m.get("content", "") for m in messages if m.get("role") == "system"), "")
    speaker = system.split(",")[0].replace("You are ", "").strip() if system.startswith("You are ") else model
    words = [random.choice(OPENERS), "you", "said:"] + (user.split() or ["nothing"])
    words += ["-", speaker, "has", "heard", "it", "(%d messages so far)." % len(messages)]
    return words


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/":
            data = b"Ollama is running"
            self.send_response(200)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
        else:
            self.send_json(404, {"error": "not found"})

    def do_POST(self):
        if self.path != "/api/chat":
            return self.send_json(404, {"error": "not found"})
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError as exc:
            return self.send_json(400, {"error": "invalid JSON: %s" % exc})
        model = request.get("model") or ""
        messages = request.get("messages")
        if not model:
            return self.send_json(400, {"error": "model is required"})
        if not isinstance(messages, list):
            return self.send_json(400, {"error": "messages must be a list"})
        limit = int((request.get("options") or {}).get("num_predict", -1))
        words = build_reply(model, messages)
        reason = "stop"
        if 0 <= limit < len(words):
            words, reason = words[:max(limit, 1)], "length"
        self.send_response(200)
        self.send_header("Content-Type", "application/x-ndjson")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()
        now = lambda: datetime.now(timezone.utc).isoformat()
        for index, word in enumerate(words):
            piece = word if index == 0 else " " + word
            self.write_chunk({"model": model, "created_at": now(),
                              "message": {"role": "assistant", "content": piece}, "done": False})
            time.sleep(0.02)
        self.write_chunk({"model": model, "created_at": now(), "message": {"role": "assistant", "content": ""},
                          "done": True, "done_reason": reason, "eval_count": len(words)})
        self.wfile.write(b"0\r\n\r\n")

    def write_chunk(self, obj):
        line = (json.dumps(obj) + "\n").encode()
        self.wfile.write(b"%x\r\n%s\r\n" % (len(line), line))
        self.wfile.flush()

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=11434)
    args = parser.parse_args()
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
