"""Stand-in for the app's servers, on loopback: serve.py PORT DIR makes DIR/faceflag.db from faceflag.sql
(app_info.path pointing at its own download URL) and DIR/faceflag.json, the realtime database's node
"faceflag" holding that URL, then serves DIR over http on 127.0.0.1:PORT."""
import functools, http.server, json, os, sqlite3, sys

port, out = int(sys.argv[1]), sys.argv[2]
os.makedirs(out, exist_ok=True)
url = "http://localhost:%d/faceflag.db" % port
db = os.path.join(out, "faceflag.db")
if os.path.exists(db):
    os.remove(db)
with sqlite3.connect(db) as connection:
    connection.executescript(open(os.path.join(os.path.dirname(__file__), "faceflag.sql"), encoding="utf-8").read())
    connection.execute("UPDATE app_info SET path = ?", (url,))
connection.close()
with open(os.path.join(out, "faceflag.json"), "w") as node:
    json.dump(url, node)
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=out)
http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
