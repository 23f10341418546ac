#!/usr/bin/env python3
"""A stand-in for the app's own server, which can't be had here.

Serves only the endpoints the app calls (PackageRepository.kt, FetchAnalogs.kt, LogSearchRequest.kt,
SettingsFragment.kt), doing the work on the small data file beside it (data.json). Reading markings
off a photo is handed to Debian's tesseract. Python 3 standard library only; listens on 127.0.0.1.

    python3 stubs/server.py [--port 8765] [--job-delay 2.0]

Then set the app's server URL (Settings tab) to the address it prints, e.g. http://127.0.0.1:8765.
"""
import argparse
import json
import os
import re
import secrets
import subprocess
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
PACKAGES = {p["id"]: p for p in DATA["packages"]}
PACKAGE_BY_NAME = {p["name"]: p for p in DATA["packages"]}
COMPONENTS = DATA["components"]
LIST_FIELDS = ("id", "name", "category", "has_leads", "balls_underneath", "pin_count_min", "pin_count_max",
               "pin_layout", "size_l_mm", "size_w_mm", "size_h_mm", "pitch_mm", "data_confidence")

# The same confusions that util/MarkingNormalizer.kt lists: O/0, I/1, S/5, B/8.
CONFUSIONS = str.maketrans({"O": "0", "I": "1", "S": "5", "B": "8"})

state = {"tokens": {}, "history": [], "jobs": {}, "job_delay": 2.0}
lock = threading.Lock()


def norm(marking):
    return re.sub(r"[\s\-_]", "", (marking or "").upper()).translate(CONFUSIONS)


def marking_matches(query, comp):
    """The name matches exactly or as a prefix (NE555P is an NE555); a short code only exactly."""
    q = norm(query)
    if not q:
        return False
    name = norm(comp["name"])
    return q == name or q.startswith(name) or q == norm(comp.get("marking"))


def package_matches(package, comp):
    """Any part of a package label such as "SOIC/SOP" or "DPAK/D2PAK (TO-252/263)" in the component's package."""
    parts = [p for p in re.split(r"[/\s()]+", (package or "").upper()) if len(p) >= 3]
    return not parts or any(p in comp["package"].upper() for p in parts)


def find_components(markings, package=""):
    wanted = [m for m in (markings or "").split(",") if m.strip()]
    return [c for c in COMPONENTS
            if any(marking_matches(m, c) for m in wanted) and package_matches(package, c)]


def component_item(c):
    return {k: c[k] for k in ("name", "package", "function", "manufacturer")}


def package_item(p):
    return {k: p.get(k) for k in LIST_FIELDS} | {"img_count": len(p["images"])}


def list_packages(q="", leads="", pins_min=0):
    q = q.lower()
    out = []
    for p in DATA["packages"]:
        if q and q not in p["name"].lower() and q not in (p["category"] or "").lower():
            continue
        if leads in ("leaded", "leadless") and p["has_leads"] != (1 if leads == "leaded" else 0):
            continue
        if pins_min and (p["pin_count_max"] or 0) < pins_min:
            continue
        out.append(p)
    return out


def search_nl(q):
    """Packages ranked by the words of q found in their texts, and by numbers of q in their pin range."""
    words = re.findall(r"\w+", q.lower())
    ranked = []
    for p in DATA["packages"]:
        text = " ".join(str(p.get(k) or "") for k in ("name", "category", "pin_layout", "description")).lower()
        score = 0
        for w in words:
            if w.isdigit():
                score += p["pin_count_min"] <= int(w) <= p["pin_count_max"]
            elif len(w) >= 3:
                score += w in text
        if score:
            ranked.append((score, p))
    ranked.sort(key=lambda sp: -sp[0])
    return [p for _, p in ranked]


def package_detail(p):
    d = package_item(p)
    d.update({
        "body_l_mm": p["size_l_mm"], "body_w_mm": p["size_w_mm"], "body_h_mm": p["size_h_mm"],
        "overall_l_mm": p.get("overall_l_mm"), "overall_w_mm": p.get("overall_w_mm"),
        "lead_gap_mm": p.get("lead_gap_mm"), "confidence": p["data_confidence"],
        "images": [{"id": i["id"], "url": f"/packages/images/{i['id']}.png", "type": i["type"],
                    "manufacturer": i["manufacturer"]} for i in p["images"]],
        "legends": p["legends"],
    })
    return d


def analogs_of(marking, package=""):
    names = {c["name"] for c in find_components(marking, package)}
    by_name = {c["name"]: c for c in COMPONENTS}
    out = []
    for a in DATA["analogs"]:
        for own, other in ((a["a"], a["b"]), (a["b"], a["a"])):
            if own in names:
                c = by_name[other]
                out.append({"part_number": c["name"], "manufacturer": c["manufacturer"], "package": c["package"],
                            "relation": a["relation"], "confidence": a["confidence"], "verified": a["verified"],
                            "notes": a["notes"], "datasheet_url": ""})
    return out


def image_size(data):
    """Width and height of a JPEG (from its SOF marker) or PNG; None when it is neither."""
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return int.from_bytes(data[16:20], "big"), int.from_bytes(data[20:24], "big")
    if data[:2] != b"\xff\xd8":
        return None
    i = 2
    while i + 9 < len(data):
        if data[i] != 0xFF:
            i += 1
            continue
        marker, length = data[i + 1], int.from_bytes(data[i + 2:i + 4], "big")
        if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
            return int.from_bytes(data[i + 7:i + 9], "big"), int.from_bytes(data[i + 5:i + 7], "big")
        i += 2 + length
    return None


def recognize(photo):
    size = image_size(photo)
    if not size:
        return None
    with tempfile.NamedTemporaryFile(suffix=".img") as f:
        f.write(photo)
        f.flush()
        text = subprocess.run(["tesseract", f.name, "stdout"], capture_output=True, text=True, timeout=60).stdout
    lines = [l.strip() for l in text.splitlines() if l.strip()]
    matched = [l for l in lines if find_components(l)]
    comp = find_components(matched[0])[0] if matched else None
    pkg = PACKAGE_BY_NAME.get(comp["package"]) if comp else None
    w, h = size
    sides = {"dual": "2sides", "quad": "4sides"}.get(pkg["pin_layout"]) if pkg else None
    return {
        "marking": matched[0] if matched else (lines[0] if lines else None),
        "markings": matched, "other_lines": [l for l in lines if l not in matched],
        "form": "square" if abs(w - h) <= 0.15 * max(w, h) else "rectangular",
        "pin_count": pkg["pin_count_max"] if pkg else None,
        # The family ("DIP" of "DIP-8"), as the questionnaire's package labels ("DIP/PDIP") contain it.
        "package_guess": re.sub(r"-\d+$", "", pkg["name"]) if pkg else None,
        "lead_sides": sides,
    }


def multipart_field(body, content_type, name):
    boundary = re.search(r"boundary=(\S+)", content_type or "")
    if not boundary:
        return None
    for part in body.split(b"--" + boundary.group(1).strip('"').encode()):
        head, _, data = part.partition(b"\r\n\r\n")
        if f'name="{name}"'.encode() in head:
            return data[:-2] if data.endswith(b"\r\n") else data
    return None


class Handler(BaseHTTPRequestHandler):
    def send_json(self, obj, code=200):
        body = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, method):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        limit = int(q.get("limit") or 200)
        if method == "POST" and path == "/packages/api/device/register":
            device = self.headers.get("X-Device-ID")
            if not device:
                return self.send_json({"error": "X-Device-ID required"}, 400)
            with lock:
                token = state["tokens"][device] = secrets.token_hex(16)
            return self.send_json({"token": token})
        if method == "GET" and path == "/packages/api/list":
            found = list_packages(q.get("q", ""), q.get("leads", ""), int(q.get("pins_min") or 0))
            return self.send_json({"items": [package_item(p) for p in found[:limit]]})
        if method == "GET" and path == "/packages/api/search_nl":
            return self.send_json({"items": [package_item(p) for p in search_nl(q.get("q", ""))[:limit]]})
        m = re.fullmatch(r"/packages/(\d+)/api", path)
        if method == "GET" and m:
            p = PACKAGES.get(int(m.group(1)))
            return self.send_json(package_detail(p)) if p else self.send_json({"error": "not found"}, 404)
        m = re.fullmatch(r"/packages/images/(\d+)\.png", path)
        if method == "GET" and m:
            with open(os.path.join(HERE, "drawing.png"), "rb") as f:
                png = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "image/png")
            self.send_header("Content-Length", str(len(png)))
            self.end_headers()
            return self.wfile.write(png)
        if method == "GET" and path == "/packages/api/component":
            found = find_components(q.get("marking"), q.get("package", ""))
            return self.send_json({"items": [component_item(c) for c in found]})
        if method == "POST" and path == "/packages/api/component/start":
            job_id = secrets.token_hex(8)
            items = [component_item(c) for c in find_components(q.get("marking"), q.get("package", ""))]
            with lock:
                state["jobs"][job_id] = {"status": "running", "started": time.time(), "items": items}
            return self.send_json({"job_id": job_id})
        m = re.fullmatch(r"/packages/api/component/(job|cancel)/(\w+)", path)
        if m:
            with lock:
                job = state["jobs"].get(m.group(2))
                if job and m.group(1) == "cancel" and method == "POST":
                    if job["status"] == "running":
                        job["status"] = "cancelled"
                elif job and method == "GET" and job["status"] == "running" \
                        and time.time() - job["started"] >= state["job_delay"]:
                    job["status"] = "done"
            if not job:
                return self.send_json({"error": "no such job"}, 404)
            items = job["items"] if job["status"] == "done" else []
            return self.send_json({"status": job["status"], "count": len(items), "items": items})
        if method == "POST" and path == "/packages/api/history/log":
            entry = {"marking": q.get("marking", ""), "package": q.get("package", ""),
                     "result_count": int(q.get("result_count") or 0),
                     "created_at": time.strftime("%Y-%m-%d %H:%M:%S")}
            with lock:
                state["history"].append(entry)
            return self.send_json({"ok": True})
        if method == "GET" and path == "/packages/api/history":
            with lock:
                return self.send_json({"items": state["history"][::-1][:limit]})
        if method == "GET" and path == "/packages/api/analogs":
            return self.send_json({"items": analogs_of(q.get("marking"), q.get("package", ""))})
        if method == "POST" and path == "/packages/api/recognize":
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            photo = multipart_field(body, self.headers.get("Content-Type"), "photo")
            result = recognize(photo) if photo else None
            return self.send_json(result) if result else self.send_json({"error": "not an image"}, 400)
        self.send_json({"error": "not found"}, 404)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765, help="0 takes a free port")
    ap.add_argument("--job-delay", type=float, default=2.0, help="seconds before a search job is done")
    args = ap.parse_args()
    state["job_delay"] = args.job_delay
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Serving on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
