/*
 * Test helpers that find Swing windows and components. esperar polls every open window against a
 * predicate, mensaje builds a predicate matching an option pane's message, and buscar walks a
 * container tree, which mensaje relies on.
 */
package updater;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

/** Busca ventanas y componentes de Swing para manejarlos desde las pruebas. */
final class Ventanas {
    private Ventanas() {
    }

    /** Espera hasta 15 s una ventana visible que cumpla la condición. */
    static Window esperar(Predicate<Window> condicion) throws InterruptedException {
        // 150 rounds of 100 ms give the 15 s limit; hidden or disposed windows are skipped.
        for (int i = 0; i < 150; i++) {
            for (Window ventana : Window.getWindows()) {
                if (ventana.isShowing() && condicion.test(ventana)) {
                    return ventana;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No apareció la ventana esperada");
    }

    /** Una ventana de JOptionPane que muestra exactamente ese mensaje. */
    static Predicate<Window> mensaje(String texto) {
        return ventana -> {
            JOptionPane panel = buscar(ventana, JOptionPane.class, p -> true);
            // Uses exact equality with the message object; a window without an option pane never
            // matches.
            return panel != null && texto.equals(panel.getMessage());
        };
    }

    /**
     * Depth-first: checks each child before its descendants and returns the first match, or null
     * if there is none.
     */
    static <T extends Component> T buscar(Container raiz, Class<T> tipo, Predicate<T> condicion) {
        for (Component hijo : raiz.getComponents()) {
            if (tipo.isInstance(hijo) && condicion.test(tipo.cast(hijo))) {
                return tipo.cast(hijo);
            }
            if (hijo instanceof Container contenedor) {
                T encontrado = buscar(contenedor, tipo, condicion);
                if (encontrado != null) {
                    return encontrado;
                }
            }
        }
        return null;
    }
}
