/*
 * Tests the firmware update view against the printer simulator. Each test loads atualizarFW.fxml,
 * writes a 20-byte firmware file into a temporary folder and points the controller at it. It then
 * fires the send button and reads the outcome from the dialogs, the ta_Obs log and the button's
 * visibility. The simulator replies to each firmware frame with that frame's last 4 bytes. The
 * success test relies on that reply, while the other two tests have either no listener or one that
 * never answers.
 */
package com.altania.gestorcomandas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altania.gestorcomandas.utilidades.Utilidades;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtualizarFWTest extends Fx {

    /**
     * Frame header the simulator matches before it replies; each expected frame is this header,
     * one step byte, then a slice of the firmware.
     */
    static final byte[] PREFIXO = {0x1F, 0x1B, 0x1F, 0x00, 0x00, 0x01, (byte) 0xF0};

    FXMLLoader view;
    Button enviar;
    /**
     * Filled with bytes 0x30 to 0x43, all distinct, so a slice taken from the wrong offset shows
     * up in the byte comparison.
     */
    byte[] firmware = new byte[20];

    @BeforeEach
    void abrirView(@TempDir Path pasta) throws Exception {
        view = Fx.carregar("atualizarFW.fxml");
        enviar = Fx.no(view, "bt_EnviarImpressoraFW");
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (0x30 + i);
        }
        Path arquivo = Files.write(pasta.resolve("teste.fmw"), firmware);
        // o que handleCarregarArquivo faz com o arquivo escolhido
        ((AtualizarFWController) view.getController()).sPath = arquivo.toString();
        // Made visible first, so the later assertFalse(isVisible) proves that the send hid the
        // button.
        enviar.setVisible(true);
    }

    String log() {
        return ((TextArea) Fx.no(view, "ta_Obs")).getText();
    }

    @Test
    void enviarMandaOsTresQuadrosConfirmados() throws Exception {
        try (ImpressoraSimulada impressora = new ImpressoraSimulada()) {
            // Fired asynchronously on the FX thread because the handler blocks in its dialogs,
            // which the test thread closes through fecharDialogo.
            CompletableFuture<Void> fim = CompletableFuture.runAsync(enviar::fire, Platform::runLater);
            // The first dialog to appear is the result message, which is kept for the assertions
            // below.
            DialogPane dialogo = Fx.fecharDialogo();
            Fx.fecharDialogo(); // o de handleEnviarFWImpressora
            fim.get(30, TimeUnit.SECONDS);

            assertEquals("Atualização de FW realizada com sucesso!", dialogo.getContentText());
            assertTrue(dialogo.getStyleClass().contains("information"));
            ByteArrayOutputStream quadros = new ByteArrayOutputStream();
            // Rebuilds the expected stream. Step 0 carries firmware bytes 0-3, step 1 bytes 4-7
            // and step 2 the remaining 12 bytes 8-19, each after PREFIXO and the step number. That
            // makes 3 x 8 + 20 = 44 bytes in all.
            for (int passo = 0; passo < 3; passo++) {
                quadros.write(PREFIXO);
                quadros.write(passo);
                quadros.write(firmware, 4 * passo, passo < 2 ? 4 : 12);
            }
            assertArrayEquals(quadros.toByteArray(), impressora.bytes());
            assertTrue(log().contains("-> Enviando comando - Flag .............. OK\n"
                    + "-> Enviando comando - Tamanho ........... OK\n"
                    + "-> Enviando comando - FW (dados) ........ OK\n"), log());
            assertFalse(enviar.isVisible());
        }
    }

    @Test
    void semImpressoraRegistraErroEEscondeEnviar() throws Exception {
        // No simulator runs here, so the connection fails and a single dialog with the numbered
        // recovery steps appears.
        DialogPane dialogo = Fx.dialogoDe(enviar::fire);

        assertTrue(dialogo.getContentText().startsWith("1. Verifique a conexão com a impressora."));
        assertTrue(dialogo.getContentText().endsWith("5. Repita o processo de atualização de FW."));
        assertTrue(log().endsWith("-> Enviando comando - Flag .............. ERRO\n"), log());
        assertFalse(enviar.isVisible());
    }

    @Test
    void impressoraQueNaoRespondeNaoPrendeAConexao() throws Exception {
        // Occupies the simulator's port on loopback with a listener that never writes back.
        try (ServerSocket muda = new ServerSocket(ImpressoraSimulada.PORTA, 50, InetAddress.getLoopbackAddress())) {
            // aceita e fecha cada conexão sem responder: o envio esgota as tentativas
            CompletableFuture.runAsync(() -> {
                // The loop ends when try-with-resources closes the server socket, because accept
                // then throws IOException.
                try {
                    while (true) muda.accept().close();
                } catch (IOException fechada) {
                }
            });
            Fx.dialogoDe(enviar::fire);

            assertTrue(log().endsWith("-> Enviando comando - Flag .............. ERRO\n"), log());
            // Checked while the mute listener still holds the port: the communication check must
            // still succeed after the failed send.
            assertTrue(new Utilidades().VerificarComunicacao());
        }
    }
}
