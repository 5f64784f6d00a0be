/*
 * Runs the Updater end to end against a local HTTPS download server started once for the class,
 * and checks what it leaves in a fresh public folder per test. iniciarServidor sets the URL and
 * trust-store properties before any test runs. actualizar opens the Updater on the event thread
 * and waits for its window to close, and local maps each served path to the name the Updater
 * writes.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Actualiza contra el sustituto del servidor de descargas (stubs/servidor.sh). */
class ActualizacionTest {
    /**
     * Served paths in download order: the missing-file test expects the failing entry and every
     * later one to stay absent.
     */
    static final List<String> ARCHIVOS = List.of("PrintiaN1.jar", "Printia.lnk", "icon.ico",
            "lib/AbsoluteLayout.jar", "lib/beansbinding-1.2.1.jar", "lib/itextpdf-5.5.1.jar",
            "lib/mysql-connector-java-8.0.27.jar", "lib/flatlaf-3.2.jar",
            "lib/flatlaf-intellij-themes-3.4.jar", "lib/json-20230227.jar");

    @TempDir
    static Path carpetaServidor;
    static Path servido;
    static Process servidor;

    @TempDir
    Path publico;

    @BeforeAll
    static void iniciarServidor() throws Exception {
        int puerto;
        try (ServerSocket libre = new ServerSocket(0)) {
            puerto = libre.getLocalPort();
        }
        Path salida = carpetaServidor.resolve("salida.txt");
        servidor = new ProcessBuilder("bash", "stubs/servidor.sh", String.valueOf(puerto), carpetaServidor.toString())
                .redirectErrorStream(true).redirectOutput(salida.toFile()).start();
        // Polls the merged output up to 600 × 100 ms (60 s) for the banner the server prints once
        // it listens; on timeout the loop just ends and the tests fail later.
        for (int i = 0; i < 600 && !Files.readString(salida).contains("Servidor de descargas en"); i++) {
            Thread.sleep(100);
        }
        System.setProperty("updater.url", "https://localhost:" + puerto + "/app/");
        // JSSE reads these properties when the default SSL context is first built, so they must be
        // set before any HTTPS connection in this JVM.
        System.setProperty("javax.net.ssl.trustStore", carpetaServidor.resolve("localhost.jks").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "cambiame");
        servido = carpetaServidor.resolve("www/app/java");
    }

    @AfterAll
    static void detenerServidor() {
        servidor.destroy();
    }

    /** Como main: crea el Updater en el hilo de eventos y espera a que se cierre. */
    Updater actualizar() throws Exception {
        System.setProperty("updater.dir", publico + File.separator);
        Updater[] updater = new Updater[1];
        SwingUtilities.invokeAndWait(() -> updater[0] = new Updater("Imprenta Sol"));
        // Waits up to 300 × 100 ms (30 s) for the Updater to dispose its window, which the test
        // takes as the end of the run.
        for (int i = 0; i < 300 && updater[0].isDisplayable(); i++) {
            Thread.sleep(100);
        }
        assertFalse(updater[0].isDisplayable(), "la ventana del actualizador sigue abierta");
        // This empty task is queued behind everything else, so it returns only after all earlier
        // event-thread work has run.
        SwingUtilities.invokeAndWait(() -> { });
        return updater[0];
    }

    /** Dónde deja el actualizador un archivo servido, con los nombres que arma el código. */
    Path local(String servidoRelativo) {
        // Only the shortcut stays at the top; other files go under Printia with backslashes, e.g.
        // lib/flatlaf-3.2.jar becomes Printia\lib\flatlaf-3.2.jar, which is one file name on Unix
        // and nested folders on Windows.
        String nombre = servidoRelativo.equals("Printia.lnk") ? servidoRelativo
                : "Printia\\" + servidoRelativo.replace('/', '\\');
        return publico.resolve(nombre);
    }

    /** Si el sustituto de la aplicación principal se inició desde el jar de esta carpeta pública. */
    boolean seInicioLaAplicacion() throws Exception {
        Path registro = Path.of("printia-iniciado.log");
        // The log is appended and never cleared, so only a line naming this test's jar, inside its
        // fresh folder, counts.
        return Files.exists(registro)
                && Files.readAllLines(registro).contains("PrintiaN1 iniciado desde " + local("PrintiaN1.jar"));
    }

    void assertComoSeSirven(List<String> archivos) throws Exception {
        for (String archivo : archivos) {
            assertArrayEquals(Files.readAllBytes(servido.resolve(archivo)), Files.readAllBytes(local(archivo)), archivo);
        }
    }

    @Test
    void descargaTodoYLuegoSaltaLoQueTieneElMismoTamano() throws Exception {
        Updater updater = actualizar();
        assertEquals(100, Ventanas.buscar(updater, JProgressBar.class, b -> true).getValue());
        assertComoSeSirven(ARCHIVOS);

        // Same size, other bytes: this file is expected to survive the second run, so library
        // files are compared only by size.
        byte[] mismoTamano = new byte[(int) Files.size(local("lib/json-20230227.jar"))];
        Arrays.fill(mismoTamano, (byte) 'x');
        Files.write(local("lib/json-20230227.jar"), mismoTamano);
        Files.write(local("lib/AbsoluteLayout.jar"), new byte[] {1, 2, 3});
        // Same size but zeroed, yet expected to be replaced: the main jar is fetched on every run
        // regardless of its size.
        Files.write(local("PrintiaN1.jar"), new byte[(int) Files.size(local("PrintiaN1.jar"))]);
        actualizar();

        assertArrayEquals(mismoTamano, Files.readAllBytes(local("lib/json-20230227.jar")));
        assertComoSeSirven(List.of("lib/AbsoluteLayout.jar", "PrintiaN1.jar"));
    }

    @Test
    void alTerminarIniciaLaAplicacionPrincipal() throws Exception {
        actualizar();
        for (int i = 0; i < 300 && !seInicioLaAplicacion(); i++) {
            Thread.sleep(100);
        }
        assertTrue(seInicioLaAplicacion(), "no se inició PrintiaN1.jar");
    }

    @Test
    void unArchivoQueFaltaMuestraElErrorYNoSigue() throws Exception {
        Path falta = servido.resolve("lib/itextpdf-5.5.1.jar");
        // Moving the file aside makes the server answer 404; the finally block puts it back even
        // on failure, since the served tree is shared by all tests.
        Path apartado = falta.resolveSibling("apartado");
        Files.move(falta, apartado);
        try {
            actualizar();
            // The message names the bare file, without lib/.
            Window error = Ventanas.esperar(Ventanas.mensaje("Error al descargar: itextpdf-5.5.1.jar"));
            SwingUtilities.invokeAndWait(error::dispose);
        } finally {
            Files.move(apartado, falta);
        }
        for (String despues : ARCHIVOS.subList(ARCHIVOS.indexOf("lib/itextpdf-5.5.1.jar"), ARCHIVOS.size())) {
            assertFalse(Files.exists(local(despues)), despues);
        }
        assertFalse(seInicioLaAplicacion());
    }
}
