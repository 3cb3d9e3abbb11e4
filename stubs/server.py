#!/usr/bin/env python3
"""Stand-in for the services the app calls, over HTTPS on 127.0.0.1:443 (stubs/serve starts it):
- the app's own server at stockio-api.example/api: accounts, funds, holdings, watchlists and
  transactions, kept in memory;
- the YQL quote service and the symbol search, both from quotes.csv;
- the chart service: a plain image per symbol and range, in a colour made from both."""
import csv, json, os, re, secrets, ssl, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "quotes.csv")) as f:
    QUOTES = {row["Symbol"]: row for row in csv.DictReader(f)}
STARTING_FUNDS = 10000.0
accounts, tokens = {}, {}  # email -> account, token -> email
lock = threading.Lock()


def yql(query):
    """Quotes of the symbols quoted in the query: one as an object, several as an array."""
    found = [QUOTES[s] for s in re.findall(r"'([^']*)'", query) if s in QUOTES]
    results = {"quote": found[0] if len(found) == 1 else found} if found else None
    return {"query": {"count": len(found), "results": results}}


def search(text):
    text = text.strip().lower()
    rows = [q for q in QUOTES.values() if text and (q["Symbol"].lower().startswith(text) or text in q["Name"].lower())]
    return {"ResultSet": {"Query": text, "Result": [
        {"symbol": q["Symbol"], "name": q["Name"], "exch": q["StockExchange"], "type": "S",
         "exchDisp": q["StockExchange"], "typeDisp": "Equity"} for q in rows]}}


def chart(symbol, period, width=320, height=160):
    rgb = zlib.crc32((symbol + period).encode()).to_bytes(4, "big")[:3]
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress((b"\0" + rgb * width) * height)) + chunk(b"IEND", b""))


def login(body):
    """Registers an email it does not know, with the starting funds; checks the password of one it knows."""
    email, password = body.get("email", ""), body.get("password", "")
    if not email or not password:
        return 400, "Email and password are required"
    account = accounts.setdefault(email, {"email": email, "password": password, "funds": STARTING_FUNDS,
                                          "stock": {}, "watch": [], "history": []})
    if account["password"] != password:
        return 401, "Wrong password"
    token = secrets.token_hex(16)
    tokens[token] = email
    return 200, {"token": token}


def trade(account, order, sign):
    """A buy (sign -1) takes the money and watches the symbol; a sell (sign +1) gives it back."""
    symbol, quantity, price = order.get("symbol"), order.get("quantity", 0), order.get("price", 0)
    owned, total = account["stock"].get(symbol, 0), quantity * price
    if symbol not in QUOTES or quantity <= 0 or price <= 0:
        return 400, "Invalid order"
    if sign < 0 and total > account["funds"]:
        return 400, "Insufficient funds: %.2f needed, %.2f available" % (total, account["funds"])
    if sign > 0 and quantity > owned:
        return 400, "You own only %d of %s" % (owned, symbol)
    account["funds"] += sign * total
    account["stock"][symbol] = owned - sign * quantity
    if sign < 0 and symbol not in account["watch"]:
        account["watch"].append(symbol)
    account["history"].append({"action": "BUY" if sign < 0 else "SELL", "symbol": symbol, "sign": sign,
                               "amount": quantity, "price": price, "created_at": int(time.time())})
    return 200, {"funds": account["funds"]}


def api(method, path, body, account):
    route = [unquote(part) for part in path.split("/")[2:]]  # /api/watch/AAPL -> ["watch", "AAPL"]
    if method == "GET" and route == ["user"]:
        return 200, {"email": account["email"], "funds": account["funds"]}
    if method == "GET" and route == ["leaderboard"]:
        ranked = sorted(accounts.values(), key=lambda a: -a["funds"])
        return 200, [{"name": a["email"].split("@")[0], "funds": a["funds"]} for a in ranked]
    if method == "GET" and route == ["watch"]:
        return 200, [{"symbol": s} for s in account["watch"]]
    if len(route) == 2 and route[0] == "watch":
        if method == "POST" and route[1] not in account["watch"]:
            account["watch"].append(route[1])
        if method == "DELETE" and route[1] in account["watch"]:
            account["watch"].remove(route[1])
        return 200, {"watch": route[1] in account["watch"]}
    if method == "GET" and route == ["transaction", "history"]:
        return 200, account["history"][::-1]
    if method == "POST" and route in (["transaction", "buy"], ["transaction", "sell"]):
        return trade(account, body, -1 if route[1] == "buy" else 1)
    if method == "GET" and len(route) == 2 and route[0] == "transaction":
        return 200, {"quantity": account["stock"].get(route[1], 0), "watch": route[1] in account["watch"]}
    return 404, "Not found"


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind if status == 200 else "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = self.headers.get("Host", "").split(":")[0]
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "{}")
        except ValueError:
            return self.reply(400, "Invalid JSON")
        with lock:
            if host == "query.yahooapis.com":
                return self.reply(200, yql(query.get("q", "")))
            if host == "autoc.finance.yahoo.com":
                return self.reply(200, search(query.get("query", "")))
            if host == "chart.finance.yahoo.com":
                return self.reply(200, chart(query.get("s", ""), query.get("t", "1d")), "image/png")
            if url.path == "/api/login" and self.command == "POST":
                return self.reply(*login(body))
            account = accounts.get(tokens.get(self.headers.get("Auth-Token")))
            if account is None:
                return self.reply(401, "Not signed in")
            self.reply(*api(self.command, url.path, body, account))

    do_GET = do_POST = do_DELETE = handle_any


if __name__ == "__main__":
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
