#!/usr/bin/env python3
"""Stand-in for the app's API server, for running the app on this machine; not the real service.

Answers every call that ApiService makes from the JSON files in data/: workspace.json (the home
screen settings), map.json (the global map) and one file per section holding its items. A section's
list comes in pages (query page, limit: default 2), with the other query parameters ignored, and
/<section>/<id> answers one item; /excursions/<id>/flights keeps the flights of the traveler asked
for. Files named by the data are served from files/. "{server}" in the data becomes this server's
address. Responses may be kept by an HTTP cache for an hour. Each request is logged to stderr.

    python3 stubs/server/server.py [port]      (default 8089, the app's base_url)
"""
import json, math, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    path = os.path.join(HERE, "data", name + ".json")
    return json.load(open(path)) if os.path.isfile(path) else None


def answer(parts, query):
    if len(parts) == 3 and parts[0] == "excursions" and parts[2] == "workspace":
        return load("workspace")
    if len(parts) == 3 and parts[0] == "workspaces" and parts[2] == "map":
        return load("map")
    section = "flights" if parts[:1] == ["excursions"] and parts[2:] == ["flights"] else parts[0]
    items = load(section)
    if items is None or len(parts) > 3:
        return None
    if len(parts) == 2:
        return next((item for item in items if str(item["id"]) == parts[1]), None)
    if "traveler" in query:
        items = [item for item in items if str(item.get("traveler")) == query["traveler"][0]]
    page, limit = int(query.get("page", ["1"])[0]), int(query.get("limit", ["2"])[0])
    return {"data": items[(page - 1) * limit:page * limit], "lastPage": max(1, math.ceil(len(items) / limit))}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        parts = [part for part in url.path.split("/") if part]
        if parts[:1] == ["files"] and len(parts) == 2 and os.path.isfile(os.path.join(HERE, "files", parts[1])):
            body = open(os.path.join(HERE, "files", parts[1]), "rb").read()
        else:
            data = answer(parts, parse_qs(url.query)) if parts else None
            if data is None:
                return self.send_error(404)
            body = json.dumps(data).replace("{server}", "http://" + self.headers["Host"]).encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "public, max-age=3600")
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print(f"serving on http://localhost:{port}/", file=sys.stderr)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
