#!/bin/sh
# Builds the stub server's ebook (lighthouse.epub: container.xml, OPF, nav, 3 chapters) and the
# revocation list it serves (EDRLab_CA.crl, a DER CRL signed by a throwaway CA). Needs zip and openssl.
set -e
cd "$(dirname "$0")"
T=$(mktemp -d)
mkdir -p "$T/epub/META-INF" "$T/epub/OEBPS/text"
printf 'application/epub+zip' > "$T/epub/mimetype"
cat > "$T/epub/META-INF/container.xml" <<'EOF'
<?xml version="1.0" encoding="UTF-8"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
  <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>
</container>
EOF
cat > "$T/epub/OEBPS/content.opf" <<'EOF'
<?xml version="1.0" encoding="UTF-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="uid">
  <metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
    <dc:identifier id="uid">urn:uuid:7d1e3c52-5b7a-4a0e-9a51-3f1c2b6e8d40</dc:identifier>
    <dc:title>The Lighthouse Keeper</dc:title>
    <dc:creator>Ada Stub</dc:creator>
    <dc:language>en</dc:language>
    <meta property="dcterms:modified">2024-01-01T00:00:00Z</meta>
  </metadata>
  <manifest>
    <item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>
    <item id="ch1" href="text/chapter1.xhtml" media-type="application/xhtml+xml"/>
    <item id="ch2" href="text/chapter2.xhtml" media-type="application/xhtml+xml"/>
    <item id="ch3" href="text/chapter3.xhtml" media-type="application/xhtml+xml"/>
  </manifest>
  <spine><itemref idref="ch1"/><itemref idref="ch2"/><itemref idref="ch3"/></spine>
</package>
EOF
cat > "$T/epub/OEBPS/nav.xhtml" <<'EOF'
<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops">
<head><title>Contents</title></head>
<body>
  <nav epub:type="toc"><ol>
    <li><a href="text/chapter1.xhtml">The Storm</a></li>
    <li><a href="text/chapter2.xhtml">The Light</a></li>
    <li><a href="text/chapter3.xhtml">The Morning</a></li>
  </ol></nav>
</body>
</html>
EOF
n=1
for title in "The Storm" "The Light" "The Morning"; do
  cat > "$T/epub/OEBPS/text/chapter$n.xhtml" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>$title</title></head>
<body>
  <h1>Chapter $n: $title</h1>
  <p>This is chapter $n of the stub server's ebook. The keeper climbed the stairs and looked out to sea.</p>
</body>
</html>
EOF
  n=$((n + 1))
done
rm -f lighthouse.epub
(cd "$T/epub" && zip -X0q "$OLDPWD/lighthouse.epub" mimetype && zip -X9rq "$OLDPWD/lighthouse.epub" META-INF OEBPS)

mkdir -p "$T/ca"
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$T/ca/key.pem" -out "$T/ca/cert.pem" -days 3650 -subj "/CN=Stub LCP CA" 2>/dev/null
touch "$T/ca/index.txt"; echo 01 > "$T/ca/crlnumber"
printf '[ca]\ndefault_ca=d\n[d]\ndatabase=%s/ca/index.txt\ncrlnumber=%s/ca/crlnumber\ndefault_md=sha256\ndefault_crl_days=3650\n' "$T" "$T" > "$T/ca/ca.cnf"
openssl ca -batch -config "$T/ca/ca.cnf" -gencrl -keyfile "$T/ca/key.pem" -cert "$T/ca/cert.pem" -out "$T/ca/crl.pem" 2>/dev/null
openssl crl -in "$T/ca/crl.pem" -outform DER -out EDRLab_CA.crl
rm -rf "$T"
