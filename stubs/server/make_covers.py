# Writes the stub server's cover images (www/covers/<ProductID>.png): one plain coloured PNG per product in data/products.json.
import json, os, struct, zlib

here = os.path.dirname(os.path.abspath(__file__))

def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    rows = b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

os.makedirs(os.path.join(here, "www", "covers"), exist_ok=True)
for product in json.load(open(os.path.join(here, "data", "products.json"))):
    pid = product["ProductID"]
    colour = ((pid * 67) % 200 + 40, (pid * 131) % 200 + 40, (pid * 29) % 200 + 40)
    with open(os.path.join(here, "www", "covers", "%d.png" % pid), "wb") as f:
        f.write(png(120, 180, colour))
