/*
 * Installs and starts a desktop application. First, main gets a client name, either from a
 * one-line file in the shared directory or, on first run, from a modal dialog that shows license
 * terms and saves what the user types. Main then opens an undecorated progress window, whose
 * constructor starts a background thread. That thread creates the install directories and
 * downloads each listed file over HTTPS unless a copy of the same size is already there, advancing
 * the bar as it goes. It then launches the main jar in a separate java process, touching Swing
 * only through setStatus, setProgress and mostrarError, which queue their changes on the event
 * thread.
 */
package updater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class Updater extends JFrame {
    private final JProgressBar progressBar;
    private final JLabel statusLabel;
    /**
     * Client name passed in from leerCliente. The worker only checks it for null and does not use
     * it otherwise.
     */
    private final String CLIENTE;

    /**
     * Meant to run on the event thread, as main does. It builds and shows the window, and only
     * then starts the worker. By that point progressBar and statusLabel are assigned, so the
     * worker's queued updates never see them unset.
     */
    public Updater(String cliente) {
        super("Actualizando...");
        this.CLIENTE = cliente;
        setUndecorated(true);
        setLayout(new BorderLayout());

        // The 0–100 range matches the whole-number percentage that the download loop computes.
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(false);
        progressBar.setForeground(new Color(30, 144, 255));

        statusLabel = new JLabel("Iniciando actualización...", SwingConstants.CENTER);
        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        statusLabel.setForeground(Color.DARK_GRAY);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(statusLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);

        add(panel);
        setSize(350, 70);
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        // Closing the window ends the whole JVM, which also stops a download in progress.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setVisible(true);

        new Thread(this::iniciarActualizacion).start();
    }

    /**
     * Runs on its own thread, so the slow network calls never block the event thread. It returns
     * early, without launching anything, on a null client or on the first failed download.
     */
    private void iniciarActualizacion() {
        if (CLIENTE == null) {
            mostrarError("No se pudo leer el cliente.");
            dispose();
            return;
        }

        // Both roots can be overridden with system properties. Paths are appended by plain
        // concatenation, so base must end in "/" and publico must end in a backslash.
        String base = System.getProperty("updater.url", "https://downloads.example/app/");
        String publico = System.getProperty("updater.dir", "C:\\Users\\Public\\");
        // The application files go in a subfolder, while the shortcut is written directly into
        // publico.
        String dirBase = publico + "Printia\\";
        String libDir = dirBase + "lib\\";

        // The directories are created before any download because FileOutputStream does not create
        // missing parent directories.
        crearDirectorio(dirBase);
        crearDirectorio(libDir);

        // Each row is {source URL, destination path}, and rows are processed in this order. The
        // main jar comes first, so it is fetched before anything can be skipped.
        String[][] archivos = {
            {base + "java/PrintiaN1.jar", dirBase + "PrintiaN1.jar"},
            {base + "java/Printia.lnk", publico + "Printia.lnk"},
            {base + "java/icon.ico", dirBase + "icon.ico"},
            // Librerías necesarias
            {base + "java/lib/AbsoluteLayout.jar", libDir + "AbsoluteLayout.jar"},
            {base + "java/lib/beansbinding-1.2.1.jar", libDir + "beansbinding-1.2.1.jar"},
            {base + "java/lib/itextpdf-5.5.1.jar", libDir + "itextpdf-5.5.1.jar"},
            {base + "java/lib/mysql-connector-java-8.0.27.jar", libDir + "mysql-connector-java-8.0.27.jar"},
            {base + "java/lib/flatlaf-3.2.jar", libDir + "flatlaf-3.2.jar"},        
            {base + "java/lib/flatlaf-intellij-themes-3.4.jar", libDir + "flatlaf-intellij-themes-3.4.jar"},       
            {base + "java/lib/json-20230227.jar", libDir + "json-20230227.jar"}
        };

        int total = archivos.length;
        int actual = 0;

        for (String[] archivo : archivos) {
            String urlArchivo = archivo[0];
            String rutaDestino = archivo[1];
            // Takes the text after the last backslash, which is used for status messages and the
            // main-jar check. For example, a destination ending in "lib\\json-20230227.jar" gives
            // "json-20230227.jar".
            String nombre = rutaDestino.substring(rutaDestino.lastIndexOf("\\") + 1);

            boolean debeDescargar = true;

            // The main jar is always downloaded again. Every other file is skipped only when it
            // exists and its size matches the server's reported length.
            if (!nombre.equals("PrintiaN1.jar")) {
                File file = new File(rutaDestino);
                if (file.exists() && esArchivoIntegro(rutaDestino, urlArchivo)) {
                    setStatus("Saltando (ya existe): " + nombre);
                    debeDescargar = false;
                }
            }

            if (debeDescargar) {
                setStatus("Descargando: " + nombre);
                // The first failure aborts the whole run. Files already written stay on disk, and
                // nothing is launched.
                if (!descargarArchivo(urlArchivo, rutaDestino)) {
                    mostrarError("Error al descargar: " + nombre);
                    dispose();
                    return;
                }
            }

            actual++;
            // Divides as a double so a partial fraction does not truncate to 0. With 10 rows,
            // after the third file the bar shows (int)(3.0 / 10 * 100) = 30, and after the last it
            // shows 100.
            int progreso = (int) ((double) actual / total * 100);
            setProgress(progreso);
        }

        // Reached only when every row was either downloaded or skipped.
        ejecutarArchivo(dirBase + "PrintiaN1.jar");
        dispose();
    }

    /**
     * Streams the URL's body into destino and returns true once the copy finishes. Any exception
     * returns false: a timeout, an HTTP error raised by getInputStream, or a ClassCastException
     * when the URL is not https.
     */
    private boolean descargarArchivo(String urlStr, String destino) {
        try {
            URL url = new URL(urlStr);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // Each timeout is 10 seconds. The read timeout applies to every single read, not to
            // the whole transfer.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // Try-with-resources closes both streams even when a read or write throws. Opening the
            // output stream replaces any existing file at destino.
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(destino)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

/**
 * Treats a local file as current when its byte count equals the server's Content-Length. The
 * contents themselves are never compared.
 */
private boolean esArchivoIntegro(String localPath, String urlStr) {
    try {
        File localFile = new File(localPath);
        if (!localFile.exists()) return false;

        URL url = new URL(urlStr);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // A HEAD request returns only the headers, so checking a file does not download its body.
        conn.setRequestMethod("HEAD"); // Solicita solo encabezado
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        // Returns -1 when the server sends no length. That never equals a file length, so such
        // files are always downloaded again.
        long remoteSize = conn.getContentLengthLong();
        long localSize = localFile.length();

        return remoteSize == localSize;
    } catch (Exception e) {
        e.printStackTrace();
        return false;
    }
}

    /**
     * mkdirs creates missing parent folders too. Its result is ignored, so a directory that could
     * not be created shows up later as a failed download.
     */
    private void crearDirectorio(String ruta) {
        File dir = new File(ruta);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

/**
 * Starts "java -jar filePath" and returns without waiting, so the updater window is disposed while
 * the new process runs. The "java" command must be resolvable on the PATH.
 */
private void ejecutarArchivo(String filePath) {
    try {
        // Ejecutar el JAR con java
        Runtime.getRuntime().exec(new String[] {"java", "-jar", filePath});

    } catch (IOException e) {
        e.printStackTrace();
        mostrarError("No se pudo ejecutar el archivo principal.");
    }
}

    /**
     * Called from the worker thread, so the change is queued on the event thread rather than
     * applied directly.
     */
    private void setProgress(int value) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(value));
    }

    /**
     * Same event-thread hand-off as setProgress, for the status text.
     */
    private void setStatus(String mensaje) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(mensaje));
    }

    /**
     * The dialog has a null parent, so it appears centered on screen even though the caller
     * disposes the progress window right after queuing it.
     */
    private void mostrarError(String mensaje) {
        SwingUtilities.invokeLater(() ->
                JOptionPane.showMessageDialog(null, mensaje, "Error", JOptionPane.ERROR_MESSAGE));
    }
    
    /**
     * Static and called from main on the event thread before the window exists. It returns the
     * saved or newly entered name, or null when an existing file is empty or unreadable. If the
     * user closes the first-run dialog without a saved name, it ends the JVM.
     */
    public static String leerCliente() {
    // The name file sits in the same overridable root used by the installer, not in the
    // application subfolder.
    File archivoCliente = new File(System.getProperty("updater.dir", "C:\\Users\\Public\\") + "cl.ao");

        if (!archivoCliente.exists()) {
            // A one-element array lets the button's lambda hand back a result, since a local
            // variable captured by a lambda must be effectively final.
            final String[] clienteIngresado = {null};

            // Modal with no owner frame, so setVisible below blocks until the dialog is disposed.
            JDialog dialog = new JDialog((Frame) null, "Contrato y Configuración", true);
            dialog.setSize(600, 500);
            dialog.setLocationRelativeTo(null);
            dialog.setLayout(new BorderLayout(10, 10));

            JTextArea contrato = new JTextArea();
            contrato.setText("""
                    CONTRATO DE USO DE PRINTIA
                    Este software es licenciado para uso exclusivo de la empresa registrada.
                    Cualquier copia, redistribución o uso no autorizado será motivo de suspensión inmediata del servicio.

                    Al continuar, usted acepta estos términos.
                    
                    CONTRATO DE LICENCIA DE SOFTWARE PARA PRINTIA (RENTA MENSUAL)
                    Este Contrato de Licencia de Software ("Contrato") se celebra entre [Tu Nombre o el Nombre de tu Empresa], en adelante denominado "Licenciante", y el usuario final, en adelante denominado "Licenciatario".

                    1. OBJETO DEL CONTRATO

                    1.1 El Licenciante concede al Licenciatario una licencia no exclusiva e intransferible para utilizar el software Printia, desarrollado en Java, en adelante denominado "Software", por un período de renta mensual, de acuerdo con los términos y condiciones establecidos en este Contrato.

                    2. DERECHOS Y LIMITACIONES DE USO

                    2.1 El Licenciatario tiene el derecho de instalar y utilizar el Software durante el período de renta mensual en un único sistema informático para su uso interno en su imprenta registrada.

                    2.2 El Licenciatario no tiene el derecho de modificar, copiar, distribuir, transmitir, mostrar, realizar, reproducir, publicar, otorgar sublicencias, crear trabajos derivados ni descompilar el Software.

                    3. PAGO Y FACTURACIÓN

                    3.1 El Licenciatario pagará al Licenciante una tarifa mensual especificada en el acuerdo de licencia, que deberá abonarse antes del inicio de cada período de renta mensual.

                    4. SOPORTE TÉCNICO Y ACTUALIZACIONES

                    4.1 El Licenciante proporcionará soporte técnico durante el período de renta mensual.

                    4.2 El Licenciatario tiene derecho a recibir actualizaciones del Software Printia de forma gratuita mientras la renta esté activa.

                    5. PROPIEDAD INTELECTUAL

                    5.1 El Software y todos los derechos de propiedad intelectual asociados son propiedad exclusiva del Licenciante. El Licenciatario no adquiere ningún derecho de propiedad sobre el Software, excepto los expresamente otorgados en este Contrato.

                    6. RESPONSABILIDAD Y GARANTÍAS

                    6.1 El Licenciante no garantiza que el Software Printia sea libre de errores o que satisfaga los requisitos específicos del Licenciatario.

                    6.2 El Licenciatario asume toda la responsabilidad por la selección, instalación y uso del Software.

                    7. DESCARGO DE RESPONSABILIDADES

                    El Licenciatario reconoce y acepta que el Software Printia se proporciona "tal cual", y que el Licenciante no otorga ninguna garantía, expresa o implícita, incluyendo, pero no limitado a, garantías de comerciabilidad, idoneidad para un propósito particular y no infracción. El Licenciatario exonera al Licenciante de cualquier responsabilidad derivada del uso o la imposibilidad de uso del Software.

                    8. USO Y PROTECCIÓN DE DATOS

                    El Licenciatario se compromete a utilizar el Software Printia de manera ética y legal, y a no utilizar los Datos para propósitos ilícitos o inmorales. El Licenciatario es el único responsable de obtener cualquier consentimiento necesario para recopilar, procesar y almacenar los Datos. El Licenciatario exonera al Licenciante de cualquier reclamación, responsabilidad o daño derivado del mal uso de los Datos.

                    9. CONFIDENCIALIDAD

                    El Licenciatario se compromete a mantener en confidencialidad cualquier información confidencial proporcionada por el Licenciante, incluyendo, pero no limitado a, información relacionada con el Software Printia, datos y detalles técnicos.

                    10. SUSPENSIÓN DEL SERVICIO

                    El Licenciante se reserva el derecho de suspender el servicio de manera inmediata en caso de:

                    Incumplimiento de pago.

                    Uso no autorizado o distribución del Software.

                    Violación significativa de los términos de este contrato.

                    11. TRANSFERENCIA DE LICENCIA

                    El Licenciatario no puede transferir la licencia del Software Printia a terceros sin el consentimiento previo por escrito del Licenciante.

                    12. ACTUALIZACIONES Y CAMBIOS

                    El Licenciante se compromete a proporcionar actualizaciones del Software Printia durante el período de renta mensual. Cualquier cambio significativo en los términos del contrato se comunicará con [número de días] días de antelación.

                    13. RESOLUCIÓN DE CONFLICTOS

                    Cualquier conflicto o disputa surgida en relación con este Contrato se resolverá mediante [mediación/arbitraje/otro] bajo las leyes de [país o región aplicable].

                    14. LEGISLACIÓN APLICABLE

                    Este Contrato se regirá e interpretará de acuerdo con las leyes de [tu país o región].
                    
                    15. PÉRDIDA DE DATOS Y COPIAS DE SEGURIDAD

                    El Licenciatario reconoce y acepta que es su responsabilidad realizar copias de seguridad regulares de los datos generados o procesados mediante el uso de Printia.
                    El Licenciante no será responsable por la pérdida de datos, fallas en el sistema, errores humanos ni daños derivados de la imposibilidad de recuperar dicha información.
                    Se recomienda realizar respaldos automáticos y periódicos como práctica obligatoria.""");
            contrato.setEditable(false);
            contrato.setLineWrap(true);
            contrato.setWrapStyleWord(true);
            JScrollPane scroll = new JScrollPane(contrato);
            // Moving the caret to 0 scrolls the terms to the top; otherwise the view would start
            // at the end of the inserted text.
            contrato.setCaretPosition(0);

            JTextField campoCliente = new JTextField();
            campoCliente.setToolTipText("Nombre del cliente");

            JButton aceptar = new JButton("Aceptar y continuar");
            // On a non-blank entry, writes the trimmed name over the file, records it and closes
            // the dialog. If writing fails, only a stack trace is printed and the dialog stays
            // open for another try.
            aceptar.addActionListener(e -> {
                String cliente = campoCliente.getText().trim();
                if (!cliente.isEmpty()) {
                    try (FileWriter writer = new FileWriter(archivoCliente)) {
                        writer.write(cliente);
                        clienteIngresado[0] = cliente;
                        dialog.dispose();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    JOptionPane.showMessageDialog(dialog, "Debe ingresar un nombre válido.");
                }
            });

            JPanel inputPanel = new JPanel(new BorderLayout(5, 5));
            inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            inputPanel.add(new JLabel("Nombre del cliente:"), BorderLayout.NORTH);
            inputPanel.add(campoCliente, BorderLayout.CENTER);
            inputPanel.add(aceptar, BorderLayout.SOUTH);

            dialog.add(scroll, BorderLayout.CENTER);
            dialog.add(inputPanel, BorderLayout.SOUTH);

            dialog.setVisible(true); // Diálogo modal: bloquea hasta que se cierre

            // The result stays null when the dialog was closed without a successful save, so the
            // program exits instead of returning.
            if (clienteIngresado[0] == null) {
                JOptionPane.showMessageDialog(null, "No se aceptaron los términos. El programa se cerrará.");
                System.exit(0);
            }

            return clienteIngresado[0];
        } else {
            // Returns the first line trimmed, or null for an empty file. An IOException falls
            // through to the final return null.
            try (BufferedReader reader = new BufferedReader(new FileReader(archivoCliente))) {
                String linea = reader.readLine();
                return linea != null ? linea.trim() : null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
        }
    
        /**
         * Everything runs inside invokeLater, so the modal dialog and the progress window are both
         * created on the event thread.
         */
        public static void main(String[] args) {
                SwingUtilities.invokeLater(() -> {
                        String cliente = leerCliente();
                        // A null result means the existing name file was empty or unreadable. The
                        // first-run dialog path either returns a name or has already exited.
                        if (cliente != null) {
                                new Updater(cliente);
                        } else {
                                JOptionPane.showMessageDialog(null, "No se seleccionó cliente. Saliendo.");
                                System.exit(0);
                        }
                });
        }
    
}
