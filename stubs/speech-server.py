"""Stand-in for DraneRex's speech server, which can't be had here. Answers GET /?text=... with the
text spoken for real (espeak-ng, then sox) as raw 16-bit little-endian mono 24 kHz PCM, the format
StreamingPcmPlayer plays; a request with no text gets 400.
Usage: python3 stubs/speech-server.py [PORT]   (127.0.0.1, port 8095 by default)"""
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Speech(BaseHTTPRequestHandler):
    def do_GET(self):
        text = parse_qs(urlparse(self.path).query).get("text", [""])[0].strip()
        if not text:
            return self.send_error(400, "No text to say")
        wav = subprocess.run(["espeak-ng", "--stdout", text], capture_output=True, check=True).stdout
        pcm = subprocess.run(["sox", "-t", "wav", "-", "-t", "raw", "-r", "24000", "-e", "signed", "-b", "16",
                              "-c", "1", "-L", "-"], input=wav, capture_output=True, check=True).stdout
        self.send_response(200)
        self.send_header("Content-Type", "audio/pcm")
        self.send_header("Content-Length", str(len(pcm)))
        self.end_headers()
        self.wfile.write(pcm)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8095), Speech).serve_forever()
