/*
 * Runs the comunication program end to end against a scripted scale, then checks what it writes to
 * pesada.txt and what it prints. iniciar starts the scale stub, waits for its two ends and
 * launches the program with the test classpath. pesar feeds readings, esperar polls for an
 * expected file or output, and terminar stops both processes after each test. Tests must call
 * iniciar before pesar, since pesar writes into a file the stub creates. The last test calls
 * isNumeric directly, without any process.
 */
package comunication;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

// Each test runs stubs/scale.sh and the program, as a separate JVM, in a fresh folder holding c:/temp/01/001.
class ComunicationTest
{
    @TempDir Path carpeta;
    Process bascula, programa;

    // argumentos: the program's arguments after empresa 01 and codusuario 001.
    void iniciar(String... argumentos) throws Exception
    {
        // On a Unix file system resolve treats c: as an ordinary name, so this makes the nested
        // folders c:, temp, 01 and 001 inside the temporary folder.
        Files.createDirectories(carpeta.resolve("c:/temp/01/001"));
        bascula = new ProcessBuilder("bash", new File("stubs/scale.sh").getAbsolutePath(), "5").directory(carpeta.toFile()).start();
        esperar(() -> Files.exists(carpeta.resolve("COM5")) && Files.exists(carpeta.resolve("SCALE5")));
        // The gnu.io.rxtx.SerialPorts property limits the RXTX port list to COM5, the end the stub
        // creates; the program runs on this JVM's java binary and classpath.
        List<String> orden = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dgnu.io.rxtx.SerialPorts=COM5",
                "-cp", System.getProperty("java.class.path"), "comunication.Comunication", "01", "001"));
        orden.addAll(Arrays.asList(argumentos));
        programa = new ProcessBuilder(orden)
                .directory(carpeta.toFile()).redirectErrorStream(true).redirectOutput(carpeta.resolve("salida.txt").toFile()).start();
        Thread.sleep(4000); // the program prints nothing once it has opened the port
    }

    // Each write into the plate's end is one reading, one serial event.
    void pesar(String... lecturas) throws Exception
    {
        for (String lectura : lecturas)
        {
            try (FileOutputStream plato = new FileOutputStream(carpeta.resolve("SCALE5").toFile())) { plato.write(lectura.getBytes("US-ASCII")); }
            // Spacing the writes apart keeps two readings from arriving as one chunk.
            Thread.sleep(700);
        }
    }

    void esperar(Callable<Boolean> condicion) throws Exception
    {
        // Polls every 200 ms for up to 30 s; on time-out the failure message carries the program's
        // output so far.
        for (long fin = System.currentTimeMillis() + 30000; !condicion.call(); Thread.sleep(200))
            assertTrue(System.currentTimeMillis() < fin, "time-out; the program printed: " + leer("salida.txt"));
    }

    String leer(String archivo) throws Exception
    {
        Path ruta = carpeta.resolve(archivo);
        // A missing file reads as empty, so a waiting condition stays false instead of throwing.
        return Files.exists(ruta) ? new String(Files.readAllBytes(ruta), "UTF-8") : "";
    }

    @AfterEach
    void terminar() throws Exception
    {
        // Both are null in the isNumeric test, which never calls iniciar; each process gets up to
        // 10 s to exit.
        for (Process p : new Process[] {programa, bascula})
            if (p != null) { p.destroy(); p.waitFor(10, TimeUnit.SECONDS); }
    }

    @Test
    void continuaEnKilosGuardaLaUltimaPesada() throws Exception
    {
        iniciar("1", "KILOS", "5", "9600");
        pesar("ST,+0012.50kg\r\n", "ST,+0013.75kg\r\n");
        esperar(() -> leer("c:/temp/01/001/pesada.txt").equals("13.75"));
        pesar("ST,+kg\r\n");
        // Gives the program time to handle the reading with no digits before checking that the
        // last weight is still in place.
        Thread.sleep(2000);
        assertEquals("13.75", leer("c:/temp/01/001/pesada.txt"));
        pesar("ST,GS,NET,+     12.55 kg\r\n"); // longer than the program's 20-byte buffer, so read in two chunks
        esperar(() -> leer("c:/temp/01/001/pesada.txt").equals("12.55"));
    }

    @Test
    void continuaEnGramosDivideEntreMil() throws Exception
    {
        iniciar("1", "GRAMOS", "5"); // velocidad left out: it keeps 9600
        // The reading 012500 in grams becomes 12500 / 1000 = 12.5.
        pesar("ST,+012500 g\r\n");
        esperar(() -> leer("c:/temp/01/001/pesada.txt").equals("12.5"));
    }

    @Test
    void estableGuardaSoloDosLecturasIgualesSiNoHayArchivo() throws Exception
    {
        iniciar("3", "KILOS", "5", "9600");
        pesar("12.5\r\n", "13\r\n", "1\r\n");
        esperar(() -> leer("salida.txt").contains(" diferentes"));
        assertFalse(Files.exists(carpeta.resolve("c:/temp/01/001/pesada.txt")));
        pesar("12.5\r\n", "12.5\r\n", "1\r\n");
        esperar(() -> leer("c:/temp/01/001/pesada.txt").equals("12.5"));
        // A second matching pair, 14 and 14, is printed but does not replace the stored 12.5.
        pesar("14\r\n", "14\r\n", "1\r\n");
        esperar(() -> leer("salida.txt").contains(" Peso actual 14.0"));
        assertEquals("12.5", leer("c:/temp/01/001/pesada.txt"));
    }

    @Test
    void salirTxtTerminaElProgramaEnLaSiguienteLectura() throws Exception
    {
        iniciar("1", "KILOS", "5", "9600");
        Files.createFile(carpeta.resolve("c:/temp/01/001/salir.txt"));
        pesar("ST,+0012.50kg\r\n");
        // The reading only triggers the exit check; the program ends with code 0 and writes no
        // weight.
        assertTrue(programa.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, programa.exitValue());
        assertFalse(Files.exists(carpeta.resolve("c:/temp/01/001/pesada.txt")));
    }

    @Test
    void isNumeric()
    {
        assertTrue(Comunication.isNumeric("-12.5"));
        // A dot needs digits on both sides.
        assertFalse(Comunication.isNumeric(".5"));
        assertFalse(Comunication.isNumeric("12."));
    }
}
