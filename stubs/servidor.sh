#!/usr/bin/env bash
# Arranca el sustituto (stand-in) del servidor de descargas: prepara CARPETA/www/app/java con los
# diez archivos que pide el actualizador (PrintiaN1.jar compilado de stubs/PrintiaN1.java; el .lnk,
# el icono y las librerías son archivos de relleno de distintos tamaños), un almacén de claves
# autofirmado para localhost en CARPETA/localhost.jks (clave: cambiame), y sirve CARPETA/www.
# Uso: stubs/servidor.sh [PUERTO] [CARPETA]   (por defecto 8443 y target/servidor)
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
puerto=${1:-8443}
carpeta=${2:-target/servidor}
servido=$carpeta/www/app/java
clases=$(mktemp -d)

mkdir -p "$servido/lib"
javac -d "$clases" "$stubs/PrintiaN1.java"
jar cfe "$servido/PrintiaN1.jar" PrintiaN1 -C "$clases" .
tamano=1000
for archivo in Printia.lnk icon.ico lib/AbsoluteLayout.jar lib/beansbinding-1.2.1.jar lib/itextpdf-5.5.1.jar \
        lib/mysql-connector-java-8.0.27.jar lib/flatlaf-3.2.jar lib/flatlaf-intellij-themes-3.4.jar lib/json-20230227.jar; do
    [ -f "$servido/$archivo" ] || head -c "$tamano" /dev/urandom > "$servido/$archivo"
    tamano=$((tamano + 1000))
done
[ -f "$carpeta/localhost.jks" ] || keytool -genkeypair -alias localhost -keyalg RSA -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost -keystore "$carpeta/localhost.jks" -storepass cambiame 2>/dev/null
rm -rf "$clases"
exec java "$stubs/ServidorDescargas.java" "$puerto" "$carpeta/www" "$carpeta/localhost.jks" cambiame
