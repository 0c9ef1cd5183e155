"""Stand-in for the update host apk-downloads.example, which can't be had here. Serves the files of
a folder over HTTPS on 127.0.0.1:443 (so run it as root) with a certificate for that name. The first
start makes the certificate in the state folder, and trust.p12 beside it: the trust store (password
changeit) that the example's JVM is given by -Djavax.net.ssl.trustStore.
Usage: python3 stubs/update-host.py FOLDER [STATE]   (state: /tmp/dranerex-update-host by default)"""
import functools
import http.server
import os
import ssl
import subprocess
import sys

folder = sys.argv[1]
state = sys.argv[2] if len(sys.argv) > 2 else "/tmp/dranerex-update-host"
key, cert, trust = (os.path.join(state, name) for name in ("key.pem", "cert.pem", "trust.p12"))
if not os.path.exists(trust):
    os.makedirs(state, exist_ok=True)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", key,
                    "-out", cert, "-subj", "/CN=apk-downloads.example",
                    "-addext", "subjectAltName=DNS:apk-downloads.example"], check=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "update-host", "-file", cert,
                    "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit"], check=True)
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
