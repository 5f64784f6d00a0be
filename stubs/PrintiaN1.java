// Sustituto (stand-in) de la aplicación principal, solo para ver que el actualizador la inicia:
// al arrancar escribe una línea en printia-iniciado.log, en su carpeta de trabajo, con el jar
// desde el que se inició. stubs/servidor.sh la compila en el PrintiaN1.jar que se sirve.

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class PrintiaN1 {
    public static void main(String[] args) throws Exception {
        Files.writeString(Path.of("printia-iniciado.log"),
                "PrintiaN1 iniciado desde " + System.getProperty("java.class.path") + System.lineSeparator(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
