#!/usr/bin/env python3
"""Stand-in for the app's backend server (phones.example, phones.acmeguard.example,
phones.tripserver.example, phones.company.example) and for the AWS S3 and Cognito identity
services of its file transfers, which can't be had here.

    python3 stubs/backend/server.py --port 8765 --data /tmp/backend

serves on 127.0.0.1 every endpoint the app posts to; the app is pointed at it with the system
property -Dand.dev.cell.backend=http://127.0.0.1:8765 (see ServerCommunication.url and .s3).
  vehicles12.php  phone registration: gives each new phone number the next id (phones.json)
                  and a policy file policies/<id>.txt copied from default-policy.txt
  heartbeat.php   policy: "cellcon|-1|" for an unknown phone, "cellcon|<status>|" when the
                  phone's policy file has a status line, "cellcon|ok|" when the phone's heartHash
                  is current, else the full policy; the uploads go to uploads/<id>/<name>.txt
  vehicles10.php  trips list built from trips/<id>.json or trips.json (a copy of
                  sample-trips.json); "|ok|" when the posted cache token is current,
                  "|notregistered|" for an unknown phone
  starttrip.php   firmware offer built from the newest firmware/fw<hex>.txt and cyp<hex>.txt
  fw<hex>.php, cyp<hex>.php   that image, ending with the line "FileComplete"
  S3 (path-style)  PUT /<bucket>/<key> stores the object as s3/<bucket>/<key> (aws-chunked bodies
                  decoded); GET returns it, or the byte range asked for; ETag is its MD5
  Cognito identity POST / with X-Amz-Target GetId (a new identity id, kept in identities.json) and
                  GetCredentialsForIdentity (made-up temporary credentials for a known identity)
Heartbeat and trips replies are zlib-compressed when the request has Accept:
application/octet-stream (the app inflates those two; the others it reads as they are).
"""
import argparse
import hashlib
import hmac
import json
import os
import re
import shutil
import threading
import time
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
IDENTITY = {"phone", "phone_unq", "e164", "version", "heartHash"}
LOCK = threading.Lock()
DATA = "."


def path(*parts):
    return os.path.join(DATA, *parts)


def digits(text):
    return re.sub(r"\D", "", text or "")


def phones():
    if not os.path.exists(path("phones.json")):
        return {}
    with open(path("phones.json")) as f:
        return json.load(f)


def find_phone(form):
    """The phone's id, by phone_unq, else by its number; None when unknown."""
    known = phones()
    if form.get("phone_unq", "0").isdigit() and int(form.get("phone_unq", "0")) in known.values():
        return int(form["phone_unq"])
    for number in (digits(form.get("phone")), digits(form.get("e164"))):
        if number in known:
            return known[number]
    return None


def register(form):
    number = digits(form.get("phone"))
    if not number:
        return "x|-1|0|"
    known = phones()
    status = "2" if number in known else "1"
    pid = known.setdefault(number, max(known.values(), default=1000) + 1)
    if digits(form.get("full_number")):
        known[digits(form.get("full_number"))] = pid
    with open(path("phones.json"), "w") as f:
        json.dump(known, f, indent=1)
    policy_file(pid)
    return "x|%s|%d|" % (status, pid)


def policy_file(pid):
    """The phone's policy file, first copied from default-policy.txt with its id in field 271."""
    policy = path("policies", "%d.txt" % pid)
    if not os.path.exists(policy):
        os.makedirs(path("policies"), exist_ok=True)
        with open(os.path.join(HERE, "default-policy.txt")) as f:
            text = re.sub(r"(?m)^271=.*$", "271=%d" % pid, f.read())
        with open(policy, "w") as f:
            f.write(text)
    return policy


def record(pid, items):
    folder = path("uploads", str(pid))
    os.makedirs(folder, exist_ok=True)
    stamp = time.strftime("%Y-%m-%d %H:%M:%S")
    for key, value in items:
        if key in IDENTITY or value == "":
            continue
        m = re.fullmatch(r"(\w+)\[(.*)\]", key)
        name, line = (m.group(1), "%s %s=%s\n" % (stamp, m.group(2), value)) if m else (key, "# %s\n%s\n" % (stamp, value))
        with open(os.path.join(folder, re.sub(r"[^\w.-]", "_", name) + ".txt"), "a") as f:
            f.write(line)


def heartbeat(form, items):
    pid = find_phone(form)
    if pid is None:
        return "cellcon|-1|"
    record(pid, items)
    fields = {}
    with open(policy_file(pid)) as f:
        for line in f:
            if "=" in line and not line.startswith("#"):
                key, value = line.rstrip("\r\n").split("=", 1)
                fields[key.strip()] = value
    if fields.get("status"):
        return "cellcon|%s|" % fields["status"]
    size = max([410] + [int(k) + 1 for k in fields if k.isdigit()])
    values = [fields.get(str(i), "") for i in range(size)]
    values[0], values[35] = "cellcon", ""
    values[35] = hashlib.sha1("|".join(values).encode()).hexdigest()[:12]
    return "cellcon|ok|" if form.get("heartHash") == values[35] else "|".join(values)


def clean(text):
    return re.sub(r"[|,^]", " ", text)


def avg(trips, key):
    return round(sum(t[key] for t in trips) / len(trips)) if trips else 0


def trips_list(form):
    pid = find_phone(form)
    if pid is None:
        return "|notregistered|"
    own = path("trips", "%d.json" % pid)
    with open(own if os.path.exists(own) else path("trips.json"), "rb") as f:
        raw = f.read()
    token = hashlib.sha1(raw).hexdigest()[:12]
    if form.get("cachedVehicles") == token:
        return "|ok|"
    book = json.loads(raw)
    trips, metric = book["trips"], int(book.get("metric", 0))
    seconds = sum(time.mktime(time.strptime(t["end"], "%Y-%m-%d %H:%M:%S"))
                  - time.mktime(time.strptime(t["start"], "%Y-%m-%d %H:%M:%S")) for t in trips)
    minutes = int(seconds // 60)
    summary = [round(sum(t["miles"] for t in trips), 1), avg(trips, "phoneScore"), avg(trips, "driveScore"),
               minutes // 1440, minutes // 60 % 24, minutes % 60, book.get("points", 0), metric]
    rows = []
    for n, t in enumerate(trips):
        # Route points go as lat#lon#speed.
        route = "*".join("%s#%s#%s" % (p[0], p[1], p[2]) for p in t["route"])
        events = "@".join("(".join(str(v) for v in e) for e in t["events"])
        rows.append(",".join(str(v) for v in [
            n + 1, t["driveScore"], t["phoneScore"], clean(t["start"]), clean(t["end"]), t["miles"], route,
            t["ecoScore"], t["talkTime"], t["phoneTime"], clean(t["name"]), "", "", events, t["doDriver"],
            t["acceleration"], t["aggressiveness"], t["brake"], t["cornering"], t["speeding"], t["phoneApp"],
            t["phoneTalk"], metric]))
    # Averages: 0 drive, 1 phone, 2 eco, 3 acceleration, 4 aggressiveness, 5 cornering, 8 braking,
    # 10 speeding, 11 phone use, 12 talking (6, 7 and 9 are not read by the app).
    averages = [avg(trips, k) for k in ("driveScore", "phoneScore", "ecoScore", "acceleration", "aggressiveness",
                                        "cornering")] + [0, 0, avg(trips, "brake"), 0] + \
               [avg(trips, k) for k in ("speeding", "phoneApp", "phoneTalk")]
    return "|".join(["", str(pid), str(len(trips)), time.strftime("%Y-%m-%d %H:%M:%S"),
                     ",".join(str(v) for v in summary), "^".join(rows), ",".join(str(v) for v in averages), token])


def newest_firmware(kind):
    names = os.listdir(path("firmware")) if os.path.isdir(path("firmware")) else []
    versions = [m.group(1) for m in (re.fullmatch(kind + r"([0-9A-Fa-f]+)\.txt", n) for n in names) if m]
    return max(versions, key=lambda v: int(v, 16)) if versions else None


def start_trip(form):
    fw, cyp = newest_firmware("fw"), newest_firmware("cyp")
    if not fw and not cyp:
        return "x|0|"
    # minimum current version "0" (any box), target = newest image, priority 1
    return "x|1|" + "|".join(["0", fw, "1"] if fw else ["", "", ""]) + ("|0|%s|1" % cyp if cyp else "")


def firmware(name):
    image = path("firmware", name[:-len(".php")] + ".txt")
    if not os.path.exists(image):
        return None
    with open(image) as f:
        return f.read().rstrip("\r\n") + "\nFileComplete"


def cognito(target, request):
    """GetId gives each call a new identity of the pool; GetCredentialsForIdentity makes up an hour's
    credentials for a known identity. Returns (status, reply)."""
    known = {}
    if os.path.exists(path("identities.json")):
        with open(path("identities.json")) as f:
            known = json.load(f)
    if target.endswith(".GetId"):
        pool = request.get("IdentityPoolId", "")
        identity = "%s:%s" % (pool.split(":")[0] if ":" in pool else "us-east-1", uuid.uuid4())
        known[identity] = pool
        with open(path("identities.json"), "w") as f:
            json.dump(known, f, indent=1)
        return 200, {"IdentityId": identity}
    identity = request.get("IdentityId", "")
    if not target.endswith(".GetCredentialsForIdentity") or identity not in known:
        return 400, {"__type": "ResourceNotFoundException", "message": "Identity '%s' not found." % identity}
    expiration = int(time.time()) + 3600
    secret = hmac.new(identity.encode(), str(expiration).encode(), hashlib.sha256).hexdigest()
    return 200, {"IdentityId": identity, "Credentials": {"AccessKeyId": "ASIA" + secret[:16].upper(),
                 "SecretKey": secret[16:56], "SessionToken": secret, "Expiration": expiration}}


def unchunk(body):
    """The payload of an aws-chunked body: <hex size>;chunk-signature=...CRLF<data>CRLF ... 0;..."""
    data, i = b"", 0
    while True:
        j = body.index(b"\r\n", i)
        size = int(body[i:j].split(b";")[0], 16)
        if size == 0:
            return data
        data += body[j + 2:j + 2 + size]
        i = j + 4 + size


class Handler(BaseHTTPRequestHandler):

    def object_file(self):
        """s3/<bucket>/<key> of a path-style S3 request; None for a path outside that folder."""
        name = os.path.normpath(path("s3", urlsplit(self.path).path.lstrip("/")))
        return name if name.startswith(path("s3") + os.sep) else None

    def reply(self, status, data, content_type, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for header in headers:
            self.send_header(*header)
        self.end_headers()
        self.wfile.write(data)

    def s3_error(self, status, code):
        self.reply(status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>%s</Code><Resource>%s</Resource>"
                            "</Error>" % (code, urlsplit(self.path).path)).encode(), "application/xml")

    def do_PUT(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if "aws-chunked" in self.headers.get("Content-Encoding", "") or \
                self.headers.get("x-amz-content-sha256", "").startswith("STREAMING-"):
            body = unchunk(body)
        name = self.object_file()
        if name is None:
            self.s3_error(400, "InvalidRequest")
            return
        with LOCK:
            os.makedirs(os.path.dirname(name), exist_ok=True)
            with open(name, "wb") as f:
                f.write(body)
        self.reply(200, b"", "application/xml", [("ETag", '"%s"' % hashlib.md5(body).hexdigest())])

    def do_GET(self):
        if urlsplit(self.path).path.endswith(".php"):
            self.do_POST()
            return
        name = self.object_file()
        if name is None or not os.path.isfile(name):
            self.s3_error(404, "NoSuchKey")
            return
        with open(name, "rb") as f:
            data = f.read()
        headers = [("ETag", '"%s"' % hashlib.md5(data).hexdigest())]
        wanted = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if not wanted:
            self.reply(200, data, "application/octet-stream", headers)
        elif int(wanted.group(1)) >= len(data):
            self.s3_error(416, "InvalidRange")
        else:
            first = int(wanted.group(1))
            last = min(int(wanted.group(2) or len(data) - 1), len(data) - 1)
            self.reply(206, data[first:last + 1], "application/octet-stream",
                       headers + [("Content-Range", "bytes %d-%d/%d" % (first, last, len(data)))])

    def do_POST(self):
        url = urlsplit(self.path)
        if self.headers.get("X-Amz-Target"):
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            with LOCK:
                status, answer = cognito(self.headers["X-Amz-Target"], request)
            self.reply(status, json.dumps(answer).encode(), "application/x-amz-json-1.1",
                       [] if status == 200 else [("x-amzn-ErrorType", answer["__type"])])
            return
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        items = parse_qsl(url.query, keep_blank_values=True) + parse_qsl(body, keep_blank_values=True)
        form = dict(items)
        name = url.path.rsplit("/", 1)[-1]
        with LOCK:
            if name == "vehicles12.php":
                reply = register(form)
            elif name == "heartbeat.php":
                reply = heartbeat(form, items)
            elif name == "vehicles10.php":
                reply = trips_list(form)
            elif name == "starttrip.php":
                reply = start_trip(form)
            elif re.fullmatch(r"(fw|cyp)[0-9A-Fa-f]+\.php", name):
                reply = firmware(name)
            else:
                reply = None
        if reply is None:
            self.send_error(404)
            return
        compress = name in ("heartbeat.php", "vehicles10.php") and "application/octet-stream" in self.headers.get("Accept", "")
        data = zlib.compress(reply.encode()) if compress else reply.encode()
        self.reply(200, data, "application/octet-stream" if compress else "text/plain")


def main():
    global DATA
    parser = argparse.ArgumentParser(description="Stand-in backend for and.dev.cell")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", required=True, help="folder for phones, policies, trips, firmware and uploads")
    args = parser.parse_args()
    DATA = os.path.abspath(args.data)
    os.makedirs(DATA, exist_ok=True)
    if not os.path.exists(path("trips.json")):
        shutil.copy(os.path.join(HERE, "sample-trips.json"), path("trips.json"))
    print("backend stand-in on http://127.0.0.1:%d, data in %s" % (args.port, DATA), flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
