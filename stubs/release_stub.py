#!/usr/bin/env python3
"""Stand-in for a release server, for tries and CI of the update check.

Serves one folder of release files on loopback:
    GET /releases/latest        release JSON: tag_name and one asset per file, plus SHA256SUMS.txt
    GET /download/<file>        the file itself
    GET /download/SHA256SUMS.txt  "<sha256>  <name>" lines computed from the files now in the folder

    python3 stubs/release_stub.py FOLDER [--tag v0.2.0] [--port 8780]
"""
import argparse
import hashlib
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

SUMS = "SHA256SUMS.txt"


def release_files(folder):
    return sorted(f for f in os.listdir(folder) if os.path.isfile(os.path.join(folder, f)) and f != SUMS)


def checksums(folder):
    lines = []
    for name in release_files(folder):
        with open(os.path.join(folder, name), "rb") as handle:
            lines.append("%s  %s\n" % (hashlib.sha256(handle.read()).hexdigest(), name))
    return "".join(lines).encode()


class Handler(BaseHTTPRequestHandler):
    def send_body(self, status, content_type, data):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        folder, base = self.server.folder, "http://%s:%d" % self.server.server_address[:2]
        if self.path == "/releases/latest":
            names = release_files(folder) + [SUMS]
            release = {"tag_name": self.server.tag, "name": self.server.tag,
                       "assets": [{"name": n, "browser_download_url": "%s/download/%s" % (base, n)} for n in names]}
            return self.send_body(200, "application/json", json.dumps(release).encode())
        if self.path.startswith("/download/"):
            name = os.path.basename(unquote(self.path[len("/download/"):]))
            if name == SUMS:
                return self.send_body(200, "text/plain", checksums(folder))
            if name in release_files(folder):
                with open(os.path.join(folder, name), "rb") as handle:
                    return self.send_body(200, "application/octet-stream", handle.read())
        self.send_body(404, "application/json", b'{"message": "Not Found"}')

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("folder")
    parser.add_argument("--tag", default="v0.2.0")
    parser.add_argument("--port", type=int, default=8780)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.folder, server.tag = args.folder, args.tag
    server.serve_forever()
