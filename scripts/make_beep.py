#!/usr/bin/env python3
"""Writes src/main/res/raw/beep.wav, the short tone BeepPlayer plays (R.raw.beep).

A plain 2 kHz sine, 120 ms long, 16-bit mono PCM at 22050 Hz, with 5 ms fade in and out so it
does not click. Standard library only. Run from the project root: python3 scripts/make_beep.py
"""
import math
import os
import struct
import wave

RATE = 22050
FREQ = 2000.0
LENGTH = 0.12
FADE = 0.005
VOLUME = 0.6

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'raw', 'beep.wav')
os.makedirs(os.path.dirname(out), exist_ok=True)
count = int(RATE * LENGTH)
fade = int(RATE * FADE)
frames = bytearray()
for i in range(count):
    gain = min(1.0, i / fade, (count - 1 - i) / fade)
    frames += struct.pack('<h', int(32767 * VOLUME * gain * math.sin(2 * math.pi * FREQ * i / RATE)))
with wave.open(out, 'wb') as w:
    w.setnchannels(1)
    w.setsampwidth(2)
    w.setframerate(RATE)
    w.writeframes(bytes(frames))
