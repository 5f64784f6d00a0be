/*
 * Checks how Updater.leerCliente gets the client name. On a first run, a modal contract dialog
 * rejects an empty name and saves the trimmed one to cl.ao in the public folder; later runs read
 * that file back, trimmed.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClienteTest {
    @TempDir
    Path publico;

    /**
     * updater.dir is a JVM-wide property, so it is reset to each test's fresh folder.
     */
    @BeforeEach
    void apuntarCarpetaPublica() {
        System.setProperty("updater.dir", publico + File.separator);
    }

    @Test
    void primeraEjecucionRechazaNombreVacioYGuardaElCliente() throws Exception {
        // Runs off the test thread because the call blocks until the modal dialog is answered.
        CompletableFuture<String> cliente = CompletableFuture.supplyAsync(Updater::leerCliente);
        Window contrato = Ventanas.esperar(
                v -> v instanceof Dialog d && "Contrato y Configuración".equals(d.getTitle()));
        assertTrue(((Dialog) contrato).isModal());
        JTextField campo = Ventanas.buscar(contrato, JTextField.class, c -> true);
        JButton aceptar = Ventanas.buscar(contrato, JButton.class,
                b -> "Aceptar y continuar".equals(b.getText()));

        // invokeLater rather than invokeAndWait: the click opens a modal warning that blocks the
        // event thread until it is dismissed.
        SwingUtilities.invokeLater(aceptar::doClick);
        Window aviso = Ventanas.esperar(Ventanas.mensaje("Debe ingresar un nombre válido."));
        SwingUtilities.invokeAndWait(aviso::dispose);
        assertTrue(contrato.isShowing());
        assertFalse(cliente.isDone());

        // The surrounding spaces test the trim; the file must then hold the trimmed name with no
        // newline.
        SwingUtilities.invokeAndWait(() -> campo.setText("  Imprenta Sol "));
        SwingUtilities.invokeLater(aceptar::doClick);
        assertEquals("Imprenta Sol", cliente.get(15, TimeUnit.SECONDS));
        assertFalse(contrato.isDisplayable());
        assertEquals("Imprenta Sol", Files.readString(publico.resolve("cl.ao")));
    }

    @Test
    void ejecucionPosteriorLeeElClienteGuardado() throws Exception {
        Files.writeString(publico.resolve("cl.ao"), "  Imprenta Sol  \n");
        assertEquals("Imprenta Sol", Updater.leerCliente());

        Files.writeString(publico.resolve("cl.ao"), "");
        // An empty file counts as no client and gives null.
        assertNull(Updater.leerCliente());
    }
}
