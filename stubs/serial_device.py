#!/usr/bin/env python3
"""Stand-in for the physiotherapy device, which can't be had here.

Serves a pseudo-terminal under the given /dev link and answers each line it receives that starts
with "$05|", after a short pause as the device takes, with "$05|<fields>*<checksum>" + CRLF, the checksum being two hex digits, the XOR of
the characters between "$" and "*". Runs until stopped, then removes its link.

    python3 stubs/serial_device.py /dev/ttyV0 "MU0A1B2C3D|UN1001|HW1.0|SW2.1|BTAA:BB|CF3"
"""
import os
import signal
import sys
import time
import tty

link, fields = sys.argv[1], sys.argv[2]

body = "05|" + fields
checksum = 0
for ch in body:
    checksum ^= ord(ch)
reply = ("$%s*%02X\r\n" % (body, checksum)).encode("ascii")

master, slave = os.openpty()
# Raw mode, or the pty would echo the reply back; the slave stays open for the script's life.
tty.setraw(slave)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
print("serving %s on %s" % (fields, link), flush=True)

try:
    pending = b""
    while True:
        pending += os.read(master, 1024)
        *lines, pending = pending.replace(b"\r", b"\n").split(b"\n")
        for line in lines:
            if line.startswith(b"$05|"):
                time.sleep(0.05)
                os.write(master, reply)
except KeyboardInterrupt:
    pass
finally:
    os.remove(link)
