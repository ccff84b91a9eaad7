"""Stand-in replacement of the clinic's server, for running and testing the app here.

This is not the real server: it is a small server written from the app's calls, that keeps
its data in memory (loaded from a JSON file at each start) and computes every answer from it.

Usage: python3 clinic_server.py PORT [DATAFILE]
Binds 127.0.0.1:PORT (0 picks a free port) and prints the bound port as its first line.
"""
import datetime
import hashlib
import hmac
import html
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

SECRET = "r_skyknight-reserve-secret"
LOCK = threading.Lock()
DB = {}


def load(path):
    with open(path, encoding="utf-8") as f:
        db = json.load(f)
    today = datetime.date.today()
    for r in db["reservations"]:
        r["date"] = today + datetime.timedelta(days=r["day_offset"])
    db["read"] = set()  # (user_id, news_id) pairs already listed
    return db


def version_tuple(v):
    return tuple(int(x) for x in v.split("."))


def clinic(cid):
    return next((c for c in DB["clinics"] if c["clinic_id"] == cid), None)


def user(uid):
    return next((u for u in DB["users"] if u["user_id"] == uid), None)


def unread(cid, uid):
    return sum(1 for n in DB["news"] if n["clinic_id"] == cid and (uid, n["news_id"]) not in DB["read"])


def future_reserves(cid, uid):
    today = datetime.date.today()
    rows = [r for r in DB["reservations"] if r["clinic_id"] == cid and r["user_id"] == uid and r["date"] >= today]
    return sorted(rows, key=lambda r: (r["date"], r["start_time"]))


def api_announce(f):
    app = DB["app"]
    if version_tuple(f["version"]) < version_tuple(app["current_version"]):
        return {"ret": "MSG", "data": {"title": app["title"], "msg": app["msg"]}}
    return {"ret": "OK"}


def api_all_clinic(f):
    return {"ret": "OK", "clinicList": [{"clinic_id": c["clinic_id"], "clinic_name": c["clinic_name"]} for c in DB["clinics"]]}


def api_login(f):
    regid = f["regid"]
    u = next((u for u in DB["users"] if u["mail"] == f["mail"] and u["pwd"] == f["pwd"]), None)
    if u is None:
        return {"ret": "NG"}
    u["regid"] = regid
    return {"ret": "OK", "data": {"user_id": str(u["user_id"]), "mail": u["mail"], "pwd": u["pwd"], "badge_num": unread(1, u["user_id"])}}


def api_next_reserve(f, c, u):
    nxt = [r for r in future_reserves(c["clinic_id"], u["user_id"]) if not r["is_cancel"]]
    r = nxt[0] if nxt else None
    family = [{"user_id": m["user_id"], "name": m["name"]} for m in sorted(DB["users"], key=lambda m: m["user_id"]) if m["family_id"] == u["family_id"]]
    return {"ret": "OK", "data": {
        "user_name": u["name"], "medical_no": u["medical_no"],
        "reserve_date": r["date"].isoformat() if r else "", "reserve_time": r["start_time"] if r else "",
        "shop_name": c["clinic_name"]}, "family": family}


def api_badge(f, c, u):
    return {"ret": "OK", "badge": str(unread(c["clinic_id"], u["user_id"]))}


def api_etc_menu(f, c):
    rows = sorted((m for m in DB["menus"] if m["clinic_id"] == c["clinic_id"]), key=lambda m: m["idx"])
    return {"ret": "OK", "data": [{k: m[k] for k in ("clinic_id", "idx", "param", "title", "type")} for m in rows]}


def api_point(f, c, u):
    rows = [p for p in DB["points"] if p["clinic_id"] == c["clinic_id"] and p["user_id"] == u["user_id"]]
    days = {}
    for p in sorted(rows, key=lambda p: p["time"]):
        days.setdefault(p["date"], []).append({"point": p["point"], "point_id": p["point_id"], "point_time": p["time"], "remarks": p["remarks"]})
    data = [{"point_day": d, "point_data": days[d]} for d in sorted(days, reverse=True)]
    return {"ret": "OK", "point_sum": sum(p["point"] for p in rows), "data": data}


def api_clinic(f, c, host):
    return {"ret": "OK", "data": {"clinic_id": c["clinic_id"], "clinic_name": c["clinic_name"], "reserve_url": "http://" + host}}


def api_future_reserve(f, c, u):
    return {"ret": "OK", "data": [{"r_id": r["r_id"], "date": r["date"].isoformat(), "start_time": r["start_time"],
        "s_name": r["s_name"], "is_cancel": 1 if r["is_cancel"] else 0} for r in future_reserves(c["clinic_id"], u["user_id"])]}


def api_news(f, c, u):
    rows = sorted((n for n in DB["news"] if n["clinic_id"] == c["clinic_id"]), key=lambda n: (n["date"], n["news_id"]), reverse=True)
    for n in rows:
        DB["read"].add((u["user_id"], n["news_id"]))
    return {"ret": "OK", "data": [{"news_id": n["news_id"], "date": n["date"], "title": n["title"]} for n in rows]}


def api_user_edit(f, u):
    mail, pwd = f["mail"], f["pwd"]
    if any(o["mail"] == mail and o["user_id"] != u["user_id"] for o in DB["users"]):
        return {"ret": "NG"}
    u["mail"], u["pwd"] = mail, pwd
    return {"ret": "OK"}


# path -> (handler, needs clinic, needs user)
ROUTES = {
    "/api/announce": (api_announce, False, False),
    "/api/all_clinic": (api_all_clinic, False, False),
    "/api/login": (api_login, False, False),
    "/api/next_reserve": (api_next_reserve, True, True),
    "/api/badge": (api_badge, True, True),
    "/api/etc_menu": (api_etc_menu, True, False),
    "/api/point": (api_point, True, True),
    "/api/clinic": (api_clinic, True, False),
    "/api/future_reserve": (api_future_reserve, True, True),
    "/api/news": (api_news, True, True),
    "/api/user_edit": (api_user_edit, False, True),
}


def answer(path, f, host):
    func, need_c, need_u = ROUTES[path]
    args = [f]
    try:
        if need_c:
            args.append(clinic(int(f["clinic_id"])))
        if need_u:
            args.append(user(int(f["user_id"])))
        if None in args:
            return {"ret": "NG"}
        if func is api_clinic:
            args.append(host)
        return func(*args)
    except (KeyError, ValueError):
        return {"ret": "NG"}


def reserve_page(f):
    sig = f.get("signature", "")
    msg = "&".join(k + "=" + f[k] for k in sorted(f) if k != "signature")
    want = hmac.new(SECRET.encode("utf-8"), msg.encode("utf-8"), hashlib.sha256).hexdigest()
    try:
        c, u = clinic(int(f["clinic_id"])), user(int(f["user_id"]))
    except (KeyError, ValueError):
        c = u = None
    if not hmac.compare_digest(sig, want) or c is None or u is None:
        return 403, "<html><body><h1>403</h1><p>ログインできません</p></body></html>"
    return 200, "<html><body><h1>%s 予約</h1><p>%s 様</p></body></html>" % (html.escape(c["clinic_name"]), html.escape(u["name"]))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, ctype, body):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype + "; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8")
        f = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True, encoding="utf-8").items()}
        path = self.path.split("?")[0]
        host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]
        with LOCK:
            if path == "/reserve/mobile_login_proc":
                code, page = reserve_page(f)
                return self.send(code, "text/html", page)
            if path not in ROUTES:
                return self.send(404, "text/html", "<html><body>404 Not Found</body></html>")
            body = json.dumps(answer(path, f, host), ensure_ascii=False)
        self.send(200, "application/json", body)

    def do_GET(self):
        self.send(404, "text/html", "<html><body>404 Not Found</body></html>")


def main():
    port = int(sys.argv[1])
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "clinic_data.json")
    DB.update(load(path))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
