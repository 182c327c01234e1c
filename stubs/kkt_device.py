#!/usr/bin/env python3
"""Stand-in for the fiscal register on a serial port, for trials and tests without the device.

Opens a pseudo-terminal and links its slave end to the path given on the command line; the
updater opens that path as its serial port (-Port=, or a firmware task's portName).
Answers ENQ with ACK, command 13 with the current date (DDMMYY) and time (HHMMSS), command 10
with no fields, any other command with an error code. Prints each request it takes, and its answer, on stdout.
Usage: python3 stubs/kkt_device.py /tmp/ttyKKT
"""
import os
import pty
import signal
import sys
import time
import tty

STX, ETX, ENQ, ACK, FS = 0x02, 0x03, 0x05, 0x06, 0x1C
PASSWORD_LEN = 4


def crc(data):
    value = 0
    for b in data:
        value ^= b
    return b"%02X" % value


def reply(packet_id, command, error, fields):
    body = bytes([packet_id]) + command + error + b"".join(f + bytes([FS]) for f in fields) + bytes([ETX])
    return bytes([STX]) + body + crc(body)


def answer(frame):
    """frame: the bytes after STX up to and including ETX."""
    packet_id = frame[PASSWORD_LEN]
    command = frame[PASSWORD_LEN + 1:PASSWORD_LEN + 3]
    fields = frame[PASSWORD_LEN + 3:-1].split(bytes([FS]))[:-1]
    if command == b"13":
        now = time.localtime()
        error, answer_fields = b"00", [time.strftime("%d%m%y", now).encode(), time.strftime("%H%M%S", now).encode()]
    elif command == b"10":
        error, answer_fields = b"00", []
    else:
        error, answer_fields = b"01", []
    print("command %s fields %s answer %s %s" % (command.decode(), [f.decode("cp866") for f in fields],
                                                 error.decode(), [f.decode() for f in answer_fields]), flush=True)
    return reply(packet_id, command, error, answer_fields)


def main():
    link = sys.argv[1]
    master, slave = pty.openpty()
    # The slave end stays open here too, so the master keeps working between the updater's opens.
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    print("device on %s" % link, flush=True)
    buffer = b""
    signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
    try:
        while True:
            buffer += os.read(master, 1024)
            while buffer:
                if buffer[0] == ENQ:
                    print("ENQ", flush=True)
                    os.write(master, bytes([ACK]))
                    buffer = buffer[1:]
                elif buffer[0] == STX:
                    end = buffer.find(bytes([ETX]))
                    if end < 0 or len(buffer) < end + 3:
                        break
                    os.write(master, answer(buffer[1:end + 1]))
                    buffer = buffer[end + 3:]
                else:
                    buffer = buffer[1:]
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
