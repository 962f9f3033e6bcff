#!/usr/bin/env python3
"""Stand-in for the app's update host (not the real service).

Serves, on 127.0.0.1 only, the update description that AppUpdateManager reads and the APK it names:
  GET /update.json -> {"versionCode": N, "versionName": "...", "apkUrl": "app.apk"}
  GET /app.apk     -> the bytes of the APK file given on the command line
Start it, then point the app at it with the system property bratenia.update.url:
  python3 stubs/update_server.py --version-code 6 --version-name 0.1.5 path/to/app.apk
It prints the address of update.json on its first line (port 0 picks a free port).
"""
import argparse
import http.server
import json


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("apk")
    parser.add_argument("--version-code", type=int, required=True)
    parser.add_argument("--version-name", required=True)
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    description = json.dumps({"versionCode": args.version_code, "versionName": args.version_name,
                              "apkUrl": "app.apk"}).encode()

    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path == "/update.json":
                self.reply(description, "application/json")
            elif self.path == "/app.apk":
                with open(args.apk, "rb") as f:
                    self.reply(f.read(), "application/vnd.android.package-archive")
            else:
                self.send_error(404)

        def reply(self, body, content_type):
            self.send_response(200)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *_):
            pass

    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"http://127.0.0.1:{server.server_port}/update.json", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
