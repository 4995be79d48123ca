# Stand-in for the company's PHP web server (/mobilevpn/*.php and file downloads), which can't be had.
"""Small working stand-in for the company web server the app talks to.

Port 8082 (API):   POST /mobilevpn/mobileUpload.php  multipart acct, password, imgFile
                   GET  /mobilevpn/authimage.php     captcha PNG + new PHPSESSID cookie
                   POST /mobilevpn/mobileKey.php     acct, password, authimage (+ PHPSESSID cookie)
                   POST /mobilevpn/nkUpload.php      acct, password, ext, token
Port 80 (files):   GET  /uploads/<stored name>       the files uploaded above

Python 3 standard library only. Accounts come from --account USER:PASS (repeatable) and/or
--accounts-file (one USER:PASS a line). Every captcha text is printed to the log and appended to the
captcha log file (default <data>/captcha.log) as "PHPSESSID=<id> text=<digits>".
"""
import argparse, json, mimetypes, os, re, secrets, sys, threading, time, zlib, struct
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import parse_qsl

MAX_BODY = 200 * 1024 * 1024
FONT = {  # 3x5 digits, one string of 15 pixels per digit, row by row
    "0": "111101101101111", "1": "010110010010111", "2": "111001111100111", "3": "111001111001111",
    "4": "101101111001001", "5": "111100111001111", "6": "111100111101111", "7": "111001001010010",
    "8": "111101111101111", "9": "111101111001111"}


def log(msg):
    sys.stderr.write(time.strftime("%Y-%m-%d %H:%M:%S ") + msg + "\n")
    sys.stderr.flush()


def png_gray(width, height, pixels):
    """Encodes a list of rows of 0..255 gray values as a PNG file."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    raw = b"".join(b"\x00" + bytes(row) for row in pixels)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def captcha_png(text, scale=5):
    width, height = (len(text) * 4 + 3) * scale, 9 * scale
    pix = [[235] * width for _ in range(height)]
    for _ in range(width * height // 25):  # a little noise
        pix[secrets.randbelow(height)][secrets.randbelow(width)] = 180
    for i, ch in enumerate(text):
        glyph, x0, y0 = FONT[ch], (2 + i * 4) * scale, 2 * scale
        for n, bit in enumerate(glyph):
            if bit == "1":
                for dy in range(scale):
                    for dx in range(scale):
                        pix[y0 + (n // 3) * scale + dy][x0 + (n % 3) * scale + dx] = 20
    return png_gray(width, height, pix)


def parse_multipart(body, content_type):
    """Returns {name: (filename or None, bytes)} for a multipart/form-data body."""
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not m:
        return {}
    fields = {}
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, sep, data = part.partition(b"\r\n\r\n")
        if not sep:
            continue
        data = data[:-2] if data.endswith(b"\r\n") else data
        head = head.decode("utf-8", "replace")
        name = re.search(r'\bname="([^"]*)"', head)
        fname = re.search(r'\bfilename="([^"]*)"', head)
        if name:
            fields[name.group(1)] = (fname.group(1) if fname else None, data)
    return fields


class Site:
    def __init__(self, accounts, data, captcha_log):
        self.accounts, self.data, self.captcha_log = accounts, data, captcha_log
        self.uploads = os.path.join(data, "uploads")
        os.makedirs(self.uploads, exist_ok=True)
        self.sessions, self.lock = {}, threading.Lock()

    def account_ok(self, acct, password):
        acct = (acct or "").split("@")[0].strip()  # local part; a full JID is taken too
        return bool(acct) and acct in self.accounts and self.accounts[acct] == password, acct


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    site = None   # set on the subclass
    api = True    # True on the API port, False on the files port

    def log_message(self, fmt, *args):
        log("%s:%d %s" % (self.client_address[0], self.server.server_address[1], fmt % args))

    def answer(self, code, body=b"", ctype="text/plain; charset=utf-8", headers=()):
        body = body.encode() if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        if self.command != "HEAD":
            self.wfile.write(body)

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
                if len(out) > MAX_BODY:
                    raise ValueError("body too large")
        n = int(self.headers.get("Content-Length") or 0)
        if n > MAX_BODY:
            raise ValueError("body too large")
        return self.rfile.read(n)

    def do_GET(self):
        path = self.path.split("?")[0]
        if self.api and path == "/mobilevpn/authimage.php":
            return self.authimage()
        if not self.api and path.startswith("/uploads/"):
            name = os.path.basename(path)
            file = os.path.join(self.site.uploads, name)
            if name and not name.startswith(".") and os.path.isfile(file):
                with open(file, "rb") as f:
                    data = f.read()
                return self.answer(200, data, mimetypes.guess_type(name)[0] or "application/octet-stream")
        self.answer(404, "not found\n")

    do_HEAD = do_GET

    def do_POST(self):
        path = self.path.split("?")[0]
        try:
            body = self.read_body()
        except ValueError as e:
            return self.answer(413, "%s\n" % e)
        routes = {"/mobilevpn/mobileUpload.php": self.upload, "/mobilevpn/mobileKey.php": self.key,
                  "/mobilevpn/nkUpload.php": self.nk_upload}
        if not self.api or path not in routes:
            return self.answer(404, "not found\n")
        routes[path](body)

    def form(self, body):
        return dict(parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True))

    def authimage(self):
        sid, text = secrets.token_hex(16), "".join(secrets.choice("0123456789") for _ in range(4))
        with self.site.lock:
            self.site.sessions[sid] = text
            with open(self.site.captcha_log, "a") as f:
                f.write("PHPSESSID=%s text=%s\n" % (sid, text))
        log("captcha PHPSESSID=%s text=%s" % (sid, text))
        self.answer(200, captcha_png(text), "image/png",
                    [("Set-Cookie", "PHPSESSID=%s; path=/" % sid), ("Cache-Control", "no-store, no-cache")])

    def upload(self, body):
        fields = parse_multipart(body, self.headers.get("Content-Type"))
        acct = fields.get("acct", (None, b""))[1].decode("utf-8", "replace")
        password = fields.get("password", (None, b""))[1].decode("utf-8", "replace")
        ok, acct = self.site.account_ok(acct, password)
        if not ok:
            return self.answer(403, "wrong account or password\n")
        if "imgFile" not in fields:
            return self.answer(400, "no imgFile\n")
        fname, data = fields["imgFile"]
        safe = re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(fname or "file")).lstrip(".") or "file"
        stored = "%s_%s" % (secrets.token_hex(8), safe)
        with open(os.path.join(self.site.uploads, stored), "wb") as f:
            f.write(data)
        log("upload by %s: %d bytes stored as /uploads/%s" % (acct, len(data), stored))
        self.answer(200, "/uploads/" + stored, "text/html; charset=UTF-8")

    def key(self, body):
        f = self.form(body)
        m = re.search(r"(?:^|;)\s*PHPSESSID=([^;\s]+)", self.headers.get("Cookie", ""))
        with self.site.lock:  # one try per captcha: the client fetches a new one after a failure
            expected = self.site.sessions.pop(m.group(1), None) if m else None
        ok, acct = self.site.account_ok(f.get("acct"), f.get("password"))
        if expected is None or f.get("authimage", "").strip() != expected:
            return self.answer(403, "wrong or expired captcha\n")
        if not ok:
            return self.answer(403, "wrong account or password\n")
        host = (self.headers.get("Host") or "localhost").rsplit(":", 1)[0]
        profile = ("# VPN profile for account %s, made by the stand-in web server\n"
                   "client\ndev tun\nproto udp\nremote %s 1194\nresolv-retry infinite\nnobind\n"
                   "persist-key\npersist-tun\nauth-user-pass\nverb 3\nsetenv UV_ACCOUNT %s\n" % (acct, host, acct))
        log("VPN profile issued to %s" % acct)
        self.answer(200, profile, "application/x-openvpn-profile",
                    [("Content-Disposition", 'attachment; filename="%s.ovpn"' % acct)])

    def nk_upload(self, body):
        f = self.form(body)
        ok, acct = self.site.account_ok(f.get("acct"), f.get("password"))
        if not ok:
            return self.answer(403, "wrong account or password\n")
        if not f.get("token"):
            return self.answer(400, "no token\n")
        file = os.path.join(self.site.data, "tokens.json")
        with self.site.lock:
            tokens = json.load(open(file)) if os.path.exists(file) else {}
            tokens[acct] = {"ext": f.get("ext", ""), "token": f["token"], "time": int(time.time())}
            with open(file + ".tmp", "w") as out:
                json.dump(tokens, out, indent=1)
            os.replace(file + ".tmp", file)
        log("push token of %s (ext %s) recorded" % (acct, f.get("ext", "")))
        self.answer(200, "OK")


def main():
    p = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    p.add_argument("--host", default=os.environ.get("BRALALIO_WEB_HOST", "127.0.0.1"))
    p.add_argument("--api-port", type=int, default=int(os.environ.get("BRALALIO_API_PORT", 8082)))
    p.add_argument("--files-port", type=int, default=int(os.environ.get("BRALALIO_FILES_PORT", 80)))
    p.add_argument("--data", default=os.environ.get("BRALALIO_WEB_DATA", "/tmp/bralalio-servers/web"))
    p.add_argument("--account", action="append", default=[], metavar="USER:PASS")
    p.add_argument("--accounts-file", metavar="FILE", help="one USER:PASS a line")
    p.add_argument("--captcha-log", metavar="FILE", help="default <data>/captcha.log")
    a = p.parse_args()
    pairs = list(a.account)
    if a.accounts_file:
        pairs += [l.strip() for l in open(a.accounts_file) if l.strip() and not l.startswith("#")]
    accounts = dict(x.split(":", 1) for x in pairs if ":" in x)
    if not accounts:
        p.error("no accounts given (--account USER:PASS or --accounts-file)")
    os.makedirs(a.data, exist_ok=True)
    site = Site(accounts, a.data, a.captcha_log or os.path.join(a.data, "captcha.log"))
    servers = []
    for port, api in ((a.api_port, True), (a.files_port, False)):
        handler = type("H%d" % port, (Handler,), {"site": site, "api": api})
        servers.append(ThreadingHTTPServer((a.host, port), handler))
        servers[-1].daemon_threads = True
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    log("web stand-in: API on %s:%d, files on %s:%d, data %s, accounts %s, captcha log %s" % (
        a.host, a.api_port, a.host, a.files_port, a.data, ",".join(sorted(accounts)), site.captcha_log))
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
