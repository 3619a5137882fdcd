#!/usr/bin/env bash
# Stand-in for the weighing scale (a device, not rebuilt): socat links two pseudo-terminals in the
# current folder, COM<n> (the program's end) and SCALE<n> (the plate's end). What is written into
# SCALE<n> reaches the program as a reading. Stays up until it is ended.
exec socat pty,raw,echo=0,link=COM"$1" pty,raw,echo=0,link=SCALE"$1"
