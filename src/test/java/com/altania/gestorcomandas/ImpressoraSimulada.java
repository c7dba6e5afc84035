/*
 * Runs stubs/Impressora.java as its own process on the port from E1_USB; that process appends
 * every received byte to a fresh temporary file. Tests read the file through bytes or aguardar,
 * and close stops the process and deletes the file.
 */
package com.altania.gestorcomandas;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Executa stubs/Impressora.java na porta de E1_USB, gravando num arquivo novo. */
final class ImpressoraSimulada implements AutoCloseable {

    /**
     * Takes the part after the first colon, so a value of host:9100 gives 9100; this line throws
     * when the variable is unset.
     */
    static final int PORTA = Integer.parseInt(System.getenv("E1_USB").split(":")[1]);

    final Path arquivo;
    private final Process processo;

    ImpressoraSimulada() throws Exception {
        arquivo = Files.createTempFile("impressora", ".prn");
        processo = Fx.java("stubs/Impressora.java", String.valueOf(PORTA), arquivo.toString());
        // Connects up to 300 times, 50 ms apart, until the server accepts; the probe sends no
        // bytes, so the file stays empty.
        for (int i = 0; i < 300; i++) {
            try (Socket teste = new Socket("127.0.0.1", PORTA)) {
                return;
            } catch (IOException aindaNao) {
                Thread.sleep(50);
            }
        }
        fail("a impressora simulada não abriu a porta " + PORTA);
    }

    byte[] bytes() throws IOException {
        return Files.readAllBytes(arquivo);
    }

    /** Conteúdo recebido, esperando até que contenha o trecho. */
    String aguardar(String trecho) throws Exception {
        String conteudo = "";
        // Rereads the whole file up to 100 times, 50 ms apart. After about 5 seconds it returns
        // whatever has arrived, so callers must still assert on the content.
        for (int i = 0; i < 100 && !conteudo.contains(trecho); i++) {
            Thread.sleep(50);
            conteudo = new String(bytes(), StandardCharsets.ISO_8859_1);
        }
        return conteudo;
    }

    @Override
    public void close() throws Exception {
        processo.destroy();
        processo.waitFor();
        Files.deleteIfExists(arquivo);
    }
}
