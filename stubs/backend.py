#!/usr/bin/env python3
"""Stand-in backend: a small local replacement of the app's backend, NOT the real service.

    python3 stubs/backend.py --port 8787 [--data DIR]
Binds 127.0.0.1 only. Point the program at it with -Dmibetec.backend=http://127.0.0.1:8787
(or env MIBETEC_BACKEND). Serves only what the program calls:
- sign-in stand-in: one fixed test account, granted through the loopback redirect, no password;
- progress sync (merge of completed ids), school profile, leaderboard (live rows);
- billing stand-in: always unpaid; no endpoint or file changes it. Checkout and portal hand back
  a page that takes no payment;
- tutor stand-in: a real daily quota per user, the reply is a plain echo of the question;
- narration files from stubs/video-audio/ (missing folder or file: 404);
- the update feed from stubs/updates/.
State is kept in DIR/state.json (DIR defaults to a new temp dir).
"""
import argparse, datetime, html, json, os, re, secrets, tempfile, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
USER = {"id": "stub-user-1", "email": "tester@stub.invalid"}
TUTOR_LIMIT = 5  # tutor answers a day for a paid user; unpaid users get none
LOCK = threading.Lock()
CODES = {}
DATA = STATE = None
TYPES = {".json": "application/json", ".mp3": "audio/mpeg", ".jar": "application/java-archive"}


def load(path, default):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def save():
    tmp = os.path.join(DATA, "state.json.tmp")
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(STATE, f)
    os.replace(tmp, os.path.join(DATA, "state.json"))


def plan(uid):
    """The billing stand-in: every account is unpaid."""
    return "FREE"


def table(name):
    return STATE.setdefault(name, {})


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def send(self, code, body, ctype="application/json", headers=()):
        data = body if isinstance(body, bytes) else \
            (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype + ("; charset=utf-8" if "text" in ctype else ""))
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return {}

    def file(self, folder, name):
        path = os.path.join(folder, name)
        if not re.fullmatch(r"[A-Za-z0-9_-][A-Za-z0-9_.-]*", name) or not os.path.isfile(path):
            return self.send(404, {"error": "not_found"})
        with open(path, "rb") as f:
            self.send(200, f.read(), TYPES.get(os.path.splitext(name)[1], "application/octet-stream"))

    def page(self, title, text):
        self.send(200, "<!DOCTYPE html><meta charset='utf-8'><title>%s</title><h1>%s</h1><p>%s</p>"
                  % (title, title, html.escape(text)), "text/html")

    def route(self, method):
        u = urllib.parse.urlsplit(self.path)
        p, q = u.path, dict(urllib.parse.parse_qsl(u.query))
        base = "http://" + self.headers.get("Host", "127.0.0.1")
        with LOCK:
            if (method, p) == ("GET", "/auth/v1/authorize"):
                r = q.get("redirect_to", "")
                if not q.get("provider") or not re.match(r"http://(127\.0\.0\.1|localhost)(:\d+)?/", r):
                    return self.send(400, {"error": "bad_redirect"})
                code = secrets.token_urlsafe(16)
                CODES[code] = USER["id"]
                return self.send(302, b"", headers=[("Location", r + ("&" if "?" in r else "?") + "code=" + code)])
            if (method, p) == ("POST", "/auth/v1/token"):
                uid = CODES.pop(str(self.body().get("code")), None)
                if uid is None:
                    return self.send(400, {"error": "invalid_grant"})
                tok = secrets.token_urlsafe(24)
                table("tokens")[tok] = uid
                save()
                return self.send(200, {"access_token": tok, "token_type": "bearer", "user": USER})
            if method == "GET" and p.startswith("/storage/v1/object/public/video-audio/v1/"):
                return self.file(os.path.join(HERE, "video-audio"), p.rsplit("/", 1)[1])
            if (method, p) == ("GET", "/updates/desktop.json"):
                feed = load(os.path.join(HERE, "updates", "desktop.json"), None)
                if feed is None:
                    return self.send(404, {"error": "not_found"})
                if feed.get("url", "").startswith("/"):
                    feed["url"] = base + feed["url"]
                return self.send(200, feed)
            if method == "GET" and p.startswith("/updates/files/"):
                return self.file(os.path.join(HERE, "updates", "files"), p.rsplit("/", 1)[1])
            if (method, p) == ("GET", "/stub/checkout"):
                return self.page("Checkout stand-in", "This is a stand-in page. No payment is taken "
                                 "and nothing changes (plan %s)." % q.get("plan", ""))
            if (method, p) == ("GET", "/stub/portal"):
                return self.page("Billing portal stand-in", "This is a stand-in page. No payment is "
                                 "taken and there is no subscription to manage.")
            auth = self.headers.get("Authorization", "")
            uid = table("tokens").get(auth[7:]) if auth.startswith("Bearer ") else None
            if uid is None:
                return self.send(401, {"error": "unauthorized"})
            return self.api(method, p, uid, base)

    def api(self, method, p, uid, base):
        paid = plan(uid) != "FREE"
        if (method, p) == ("GET", "/auth/v1/user"):
            return self.send(200, USER)
        if (method, p) == ("GET", "/functions/v1/billing-status"):
            return self.send(200, {"plan": plan(uid)})
        if (method, p) == ("POST", "/functions/v1/checkout"):
            if paid:
                return self.send(200, {"already_premium": True, "use_portal": plan(uid) != "LIFETIME"})
            b = self.body()
            return self.send(200, {"url": base + "/stub/checkout?plan=" + urllib.parse.quote(str(b.get("plan", "")))})
        if (method, p) == ("POST", "/functions/v1/portal"):
            return self.send(200, {"url": base + "/stub/portal"})
        if p == "/functions/v1/school-profile" and method in ("GET", "PUT"):
            if method == "PUT":
                b = self.body()
                table("profiles")[uid] = {"school_type": b.get("school_type"),
                                          "custom_subjects": list(b.get("custom_subjects") or [])}
                save()
            return self.send(200, table("profiles").get(uid, {"school_type": None, "custom_subjects": []}))
        if not paid and p in ("/functions/v1/sync-progress", "/functions/v1/leaderboard"):
            return self.send(403, {"error": "premium_required"})
        if (method, p) == ("POST", "/functions/v1/sync-progress"):
            ids = sorted(set(table("progress").get(uid, [])) | set(map(str, self.body().get("completed") or [])))
            table("progress")[uid] = ids
            save()
            return self.send(200, {"completed": ids})
        if (method, p) == ("POST", "/functions/v1/leaderboard"):
            b = self.body()
            table("leaderboard")[uid] = {"id": uid, "name": str(b.get("display_name") or "")[:40],
                                         "exercises_done": int(b.get("exercises_done") or 0),
                                         "streak": int(b.get("streak") or 0),
                                         "best_streak": int(b.get("best_streak") or 0)}
            save()
            rows = [dict(r, is_premium=plan(r["id"]) != "FREE") for r in table("leaderboard").values()]
            return self.send(200, {"entries": rows, "live": True})
        if (method, p) == ("POST", "/functions/v1/grad-ai"):
            b = self.body()
            limit = TUTOR_LIMIT if paid else 0
            day = datetime.date.today().isoformat()
            use = table("tutor").get(uid)
            used = use["used"] if use and use["day"] == day else 0
            if used >= limit:
                return self.send(429, {"error": "quota_exceeded", "remaining": 0, "limit": limit})
            table("tutor")[uid] = {"day": day, "used": used + 1}
            save()
            asked = [m.get("content", "") for m in b.get("messages") or [] if m.get("role") == "user"]
            question = (asked[-1] if asked else "")[:200]
            topic = str(b.get("topic") or "")
            reply = ("Zástupná odpověď, ne skutečný tutor. Ptáš se: „%s“%s" % (question, " (téma: %s)" % topic if topic else "")
                     if b.get("lang") == "cs" else
                     "Stand-in reply, not the real tutor. You asked: \"%s\"%s" % (question, " (topic: %s)" % topic if topic else ""))
            return self.send(200, {"reply": reply, "remaining": limit - used - 1, "limit": limit})
        return self.send(404, {"error": "not_found"})


def main():
    global DATA, STATE
    a = argparse.ArgumentParser(description="Stand-in backend (not the real service).")
    a.add_argument("--port", type=int, default=8787)
    a.add_argument("--data", default=None)
    args = a.parse_args()
    DATA = args.data or tempfile.mkdtemp(prefix="stub-backend-")
    os.makedirs(DATA, exist_ok=True)
    STATE = load(os.path.join(DATA, "state.json"), {})
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stand-in backend on http://127.0.0.1:%d, data in %s" % (args.port, DATA), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
