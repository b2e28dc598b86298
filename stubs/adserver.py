#!/usr/bin/env python3
# Stand-in for the ad server that com.bytedance.sdk.Utils.AdvertHttps posts to (the real ad
# service is not available). Usage: python3 adserver.py PORT
# Serves on 127.0.0.1:PORT. Every POST body is recorded; GET /received returns the recorded
# bodies, one per line. The path of a POST picks the reply:
#   /empty     -> HTTP 200 with an empty body
#   /http500   -> HTTP 500
#   /code500   -> {"code":500,"msg":...} (a server error reported in the JSON)
#   /badjson   -> a body that is not valid JSON
#   any other  -> {"code":200,"msg":"ok","data":{...the posted form fields...}}
# Replies are plain JSON: the stand-in decrypt in stubs/java returns its input unchanged.
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl

received = []
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length).decode('utf-8')
        with lock:
            received.append(self.path + ' ' + body)
        if self.path == '/empty':
            self.reply(200, '')
        elif self.path == '/http500':
            self.reply(500, 'server error')
        elif self.path == '/code500':
            self.reply(200, json.dumps({'code': 500, 'msg': 'server error'}))
        elif self.path == '/badjson':
            self.reply(200, '{"code":200,')
        else:
            self.reply(200, json.dumps({'code': 200, 'msg': 'ok', 'data': dict(parse_qsl(body))}))

    def do_GET(self):
        if self.path == '/received':
            with lock:
                self.reply(200, ''.join(line + '\n' for line in received))
        else:
            self.reply(404, '')

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
