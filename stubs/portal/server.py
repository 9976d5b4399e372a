#!/usr/bin/env python3
"""Stand-in for the outside servers Rallanor talks to, on https://localhost:8443/ only:
the account portal (/api/index.php?action=...), Google's sign-in callback, the part of the
Google Drive v3 API that DriveUi calls (/upload/drive/v3/files, /drive/v3/files) and the update
feed (/updates/...). Accounts are seeded from stubs/portal/accounts.json; sessions, changed
passwords and Drive files live in the state folder. It sells nothing: every subscription is unpaid.

Usage: server.py STATE_DIR CERT_PEM KEY_PEM FEED_DIR [PORT]"""
import hashlib, json, os, secrets, ssl, sys, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STATE, CERT, KEY, FEED = sys.argv[1:5]
PORT = int(sys.argv[5]) if len(sys.argv) > 5 else 8443
BASE = "https://localhost:%d/" % PORT
LOCK = threading.Lock()
os.makedirs(os.path.join(STATE, "drive"), exist_ok=True)


def load(name, default):
    path = os.path.join(STATE, name)
    if not os.path.exists(path):
        return default
    with open(path) as source:
        return json.load(source)


def store(name, value):
    with open(os.path.join(STATE, name), "w") as target:
        json.dump(value, target, indent=1)


if not os.path.exists(os.path.join(STATE, "accounts.json")):
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json")) as seed:
        store("accounts.json", json.load(seed))


def key_of(account):
    """64 lowercase hex characters, the same for the account on every start."""
    identity = "user:" + account["username"] if "username" in account else "google:" + account["google"]
    return hashlib.sha256(identity.encode()).hexdigest()


def find(identity):
    for account in load("accounts.json", []):
        if key_of(account) == identity:
            return account
    return None


def snapshot(account):
    return {"user": {"username": account.get("username", account.get("google")), "name": account["name"], "email": account["email"]},
            "subscription": {"plan": "Free", "status": "unpaid"}, "plans": [],
            "platform_version": "1.0.0", "legal": {"privacy": BASE + "api/legal/privacy.html"},
            "billing_account": {"email": account["email"], "status": "unpaid"},
            "backup_frequency": account.get("backup_frequency", "daily"),
            "google_client_id": "stand-in-client.apps.googleusercontent.com",
            "local_only": True, "account_key": key_of(account)}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else (json.dumps(body) if kind == "application/json" else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def fail(self, status, error):
        self.reply(status, {"ok": False, "error": error})

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", "0") or 0))

    def bearer(self, table):
        header = self.headers.get("Authorization", "")
        token = header[7:] if header.startswith("Bearer ") else ""
        return load(table, {}).get(token) if token else None

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        url = urllib.parse.urlparse(self.path)
        query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        with LOCK:
            if url.path == "/api/index.php":
                raw = self.body()
                self.portal(query.get("action", ""), json.loads(raw) if raw.strip() else {})
            elif url.path == "/api/google_callback.php":
                pending = load("google.json", {})
                if query.get("state") not in pending or not query.get("code"):
                    return self.reply(400, "<p>Unknown sign-in request.</p>", "text/html")
                pending[query["state"]]["account"] = next(key_of(a) for a in load("accounts.json", []) if "google" in a)
                store("google.json", pending)
                self.reply(200, "<p>Signed in with Google. Return to Rallanor.</p>", "text/html")
            elif url.path == "/api/legal/privacy.html":
                self.reply(200, "<h1>Privacy, terms and refunds</h1><p>Business records stay on your device. "
                                "Backups go to your own Google Drive. Nothing is sold here.</p>", "text/html")
            elif url.path.startswith("/updates/") and os.path.isfile(os.path.join(FEED, os.path.basename(url.path))):
                with open(os.path.join(FEED, os.path.basename(url.path)), "rb") as source:
                    self.reply(200, source.read(), "application/octet-stream")
            elif url.path.startswith(("/upload/drive/v3/files", "/drive/v3/files")):
                self.drive(url.path, query)
            else:
                self.fail(404, "Not found.")

    def portal(self, action, body):
        account = find(self.bearer("sessions.json") or "")
        if action == "login":
            match = [a for a in load("accounts.json", []) if a.get("username") == body.get("username") and a.get("password") == body.get("password")]
            if not match:
                return self.fail(401, "Wrong username or password.")
            return self.reply(200, {"ok": True, "token": self.session(key_of(match[0]))})
        if action == "google_start":
            state, poll = secrets.token_hex(16), secrets.token_hex(16)
            pending = load("google.json", {})
            pending[state] = {"poll_secret": poll, "account": None}
            store("google.json", pending)
            url = "https://accounts.google.com/o/oauth2/v2/auth?" + urllib.parse.urlencode({
                "client_id": "stand-in-client.apps.googleusercontent.com", "response_type": "code", "scope": "openid email",
                "redirect_uri": BASE + "api/google_callback.php", "state": state})
            return self.reply(200, {"ok": True, "url": url, "state": state, "poll_secret": poll})
        if action == "google_poll":
            entry = load("google.json", {}).get(body.get("state"))
            if not entry or entry["poll_secret"] != body.get("poll_secret"):
                return self.fail(400, "Unknown Google sign-in.")
            if not entry["account"]:
                return self.reply(200, {"ok": True, "pending": True})
            return self.reply(200, {"ok": True, "token": self.session(entry["account"])})
        if account is None:
            return self.fail(401, "Please sign in again.")
        if action == "snapshot":
            return self.reply(200, {"ok": True, "data": snapshot(account)})
        if action == "change_password":
            if "password" not in account:
                return self.fail(400, "This account signs in with Google.")
            if body.get("current_password") != account["password"]:
                return self.fail(400, "The current password is wrong.")
            accounts = load("accounts.json", [])
            for entry in accounts:
                if key_of(entry) == key_of(account):
                    entry["password"] = body.get("new_password", "")
            store("accounts.json", accounts)
            return self.reply(200, {"ok": True})
        if action == "drive_token":
            token = "drive-" + secrets.token_hex(24)
            tokens = load("drive_tokens.json", {})
            tokens[token] = key_of(account)
            store("drive_tokens.json", tokens)
            return self.reply(200, {"ok": True, "access_token": token, "expires_in": 3600})
        self.fail(400, "Unknown action.")

    def session(self, identity):
        token = secrets.token_hex(32)
        sessions = load("sessions.json", {})
        sessions[token] = identity
        store("sessions.json", sessions)
        return token

    def drive(self, path, query):
        identity = self.bearer("drive_tokens.json")
        if identity is None:
            return self.reply(401, {"error": {"code": 401, "message": "Invalid Credentials"}})
        folder = os.path.join(STATE, "drive", identity)
        os.makedirs(folder, exist_ok=True)
        index = load(os.path.join("drive", identity, "index.json"), [])
        if path == "/upload/drive/v3/files" and self.command == "POST":
            kind = self.headers.get("Content-Type", "")
            if query.get("uploadType") != "multipart" or "boundary=" not in kind:
                return self.reply(400, {"error": {"code": 400, "message": "Multipart upload expected."}})
            boundary = ("--" + kind.split("boundary=", 1)[1].strip('"')).encode()
            parts = [p for p in self.body().split(boundary) if p.strip() not in (b"", b"--")]
            if len(parts) != 2:
                return self.reply(400, {"error": {"code": 400, "message": "Metadata and media expected."}})
            metadata, media = (p.split(b"\r\n\r\n", 1)[1].rstrip(b"\r\n") for p in parts)
            metadata = json.loads(metadata)
            if "appDataFolder" not in metadata.get("parents", []):
                return self.reply(403, {"error": {"code": 403, "message": "Only the app data folder is allowed."}})
            now = time.time()
            entry = {"id": secrets.token_hex(12), "name": metadata.get("name", "untitled"),
                     "createdTime": time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(now)) + ".%03dZ" % (now * 1000 % 1000)}
            with open(os.path.join(folder, entry["id"]), "wb") as target:
                target.write(media)
            index.append(entry)
            store(os.path.join("drive", identity, "index.json"), index)
            return self.reply(200, entry)
        if path == "/drive/v3/files":
            if query.get("spaces") != "appDataFolder":
                return self.reply(403, {"error": {"code": 403, "message": "Only the app data folder is allowed."}})
            return self.reply(200, {"files": index})
        file_id = path.rsplit("/", 1)[1]
        if query.get("alt") == "media" and any(e["id"] == file_id for e in index):
            with open(os.path.join(folder, file_id), "rb") as source:
                return self.reply(200, source.read())
        self.reply(404, {"error": {"code": 404, "message": "File not found."}})

    def log_message(self, form, *args):
        sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), form % args))


server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(CERT, KEY)
server.socket = context.wrap_socket(server.socket, server_side=True)
print("Stand-in servers on " + BASE, flush=True)
server.serve_forever()
