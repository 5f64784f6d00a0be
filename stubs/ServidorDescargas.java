// Sustituto (stand-in) del servidor de descargas, solo para probar el actualizador en esta máquina.
// Sirve una carpeta por HTTPS en localhost: GET devuelve los bytes del archivo, HEAD responde 200
// con su Content-Length y sin cuerpo, y un archivo que no existe da 404.
// Uso: java stubs/ServidorDescargas.java PUERTO CARPETA ALMACEN CLAVE (lo arranca stubs/servidor.sh).

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorDescargas {
    public static void main(String[] args) throws Exception {
        int puerto = Integer.parseInt(args[0]);
        Path raiz = Path.of(args[1]).toAbsolutePath();
        char[] clave = args[3].toCharArray();

        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(KeyStore.getInstance(new File(args[2]), clave), clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(claves.getKeyManagers(), null, null);

        HttpsServer servidor = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/", intercambio -> {
            Path archivo = raiz.resolve(intercambio.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(archivo)) {
                intercambio.sendResponseHeaders(404, -1);
            } else if ("HEAD".equals(intercambio.getRequestMethod())) {
                intercambio.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(archivo)));
                intercambio.sendResponseHeaders(200, -1);
            } else {
                intercambio.sendResponseHeaders(200, Files.size(archivo));
                try (OutputStream cuerpo = intercambio.getResponseBody()) {
                    Files.copy(archivo, cuerpo);
                }
            }
            intercambio.close();
        });
        servidor.start();
        System.out.println("Servidor de descargas en https://localhost:" + puerto + "/ sirviendo " + raiz);
    }
}
