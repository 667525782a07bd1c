#!/usr/bin/env python3
"""Stand-in for the app's server (api.mapservice.example) and the image hosts it names.

The app reaches it as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so each
request arrives as "GET http://host/path". Answers are computed from the JSON files in data/ and
the request; posted feedback is kept in data/feedback.json; images are the files under
img/<host>/<path>. Usage: python3 server.py PORT
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
API_HOST = "api.mapservice.example"


def load(name, default=None):
    path = os.path.join(HERE, "data", name)
    if not os.path.exists(path):
        return default
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def path_param(parts, prefix):
    """The value of the path segment that starts with prefix, or None."""
    for p in parts:
        if p.startswith(prefix):
            return p[len(prefix):]
    return None


def ignore_ids(parts):
    value = path_param(parts, "ignore_ids-")
    return [i for i in value.split(",") if i] if value else []


def shops(parts):
    data = load("shops.json")
    return {"mtime": str(max(s["mtime"] for s in data)), "data": data}


def youhui(parts):
    data = load("youhui.json")
    ids = {str(y["id"]) for y in data}
    ignored = ignore_ids(parts)
    return {"old_data": {i: i in ids for i in ignored},
            "new_data": [y for y in data if str(y["id"]) not in ignored]}


def pois(parts):
    data = load("pois.json")
    since = int(path_param(parts, "ut-") or 0)
    return {"rst": {"del_ids": ",".join(str(i) for i in data["deleted"]),
                    "poi_data": [p for p in data["updated"] if p["update_time"] > since]}}


def banners(parts):
    data = load("banners.json")
    ids = {str(b["id"]) for b in data}
    ignored = ignore_ids(parts)
    return {"old_data": {i: 1 if i in ids else 0 for i in ignored},
            "new_data": [b for b in data if str(b["id"]) not in ignored]}


def test_location(parts):
    return [{"data": load("location.json")}]


ROUTES = {"data.contact": shops, "handdrawmap.msgData": youhui, "data.hmpoi": pois,
          "data.app_ad": banners, "mapDebug.getData": test_location}


class Handler(BaseHTTPRequestHandler):
    def target(self):
        url = urlsplit(self.path)
        host = url.hostname or self.headers.get("Host", "").split(":")[0]
        return host, url.path

    def answer(self, status, body, content_type="application/json; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        host, path = self.target()
        parts = [p for p in path.split("/") if p]
        if host == API_HOST and parts and parts[0] in ROUTES:
            self.answer(200, json.dumps(ROUTES[parts[0]](parts[1:]), ensure_ascii=False))
            return
        file = os.path.normpath(os.path.join(HERE, "img", host, path.lstrip("/")))
        if file.startswith(os.path.join(HERE, "img") + os.sep) and os.path.isfile(file):
            with open(file, "rb") as f:
                self.answer(200, f.read(), "image/png")
        else:
            self.answer(404, "not found", "text/plain")

    def do_POST(self):
        host, path = self.target()
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
        if host != API_HOST or path.strip("/") != "action.advice":
            self.answer(404, "not found", "text/plain")
            return
        if not form.get("content", "").strip():
            self.answer(200, "0", "text/plain")
            return
        kept = load("feedback.json", [])
        kept.append(form)
        with open(os.path.join(HERE, "data", "feedback.json"), "w", encoding="utf-8") as f:
            json.dump(kept, f, ensure_ascii=False, indent=1)
        self.answer(200, "1", "text/plain")

    def log_message(self, fmt, *args):
        sys.stderr.write("server: " + fmt % args + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
