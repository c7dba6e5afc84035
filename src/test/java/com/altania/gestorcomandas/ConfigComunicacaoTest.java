/*
 * Tests the communication settings view through Configuracao and its file at Configuracao.PATH.
 * Some tests fire Salvar and then reload the file into Configuracao to see what was persisted.
 * Others save values first and check that the view shows them when it loads. Rejected saves are
 * checked by salvarRecusado, which compares the file bytes before and after the click.
 */
package com.altania.gestorcomandas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altania.gestorcomandas.utilidades.Configuracao;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class ConfigComunicacaoTest extends Fx {

    /**
     * The same path that Fx deletes before and after every test.
     */
    static final Path ARQUIVO = Path.of(Configuracao.PATH);

    static String status(FXMLLoader view) {
        return ((Label) Fx.no(view, "lb_ConfigurarComunicacao")).getText();
    }

    /** Clica em Salvar com os campos inválidos: o diálogo aparece e o arquivo não muda. */
    static void salvarRecusado(FXMLLoader view, String erro) throws Exception {
        // The file must already exist, or readAllBytes throws; every caller saves a configuration
        // before loading the view.
        byte[] antes = Files.readAllBytes(ARQUIVO);
        assertEquals(erro, Fx.dialogoDe(((Button) Fx.no(view, "bt_Salvar"))::fire).getContentText());
        assertArrayEquals(antes, Files.readAllBytes(ARQUIVO));
    }

    @Test
    void usbSalvaNoArquivoCriptografado() throws Exception {
        FXMLLoader view = Fx.carregar("configComunicacao.fxml");
        // Both clicks run in one FX task, so Salvar already sees the USB option selected.
        Fx.naFx(() -> {
            ((RadioButton) Fx.no(view, "rd_USB")).fire();
            ((Button) Fx.no(view, "bt_Salvar")).fire();
        });

        assertEquals("Informações salvas com sucesso!", status(view));
        // The saved file must not contain the option's name as plain text.
        assertFalse(Files.readString(ARQUIVO).contains("USB"));
        // Cleared in memory, so only reading the file can set it back to true.
        Configuracao.setUSB(false);
        Configuracao.carregar();
        assertTrue(Configuracao.isUSB());
    }

    @Test
    void tcpIpMostraOsValoresSalvosERecusaIpEPortaInvalidos() throws Exception {
        // ValoresIniciais resets the in-memory values before the TCP/IP ones are set and written.
        Configuracao.ValoresIniciais();
        Configuracao.setUSB(false);
        Configuracao.setTCPIP(true);
        Configuracao.setIP("127.0.0.1");
        Configuracao.setPorta(9100);
        Configuracao.salvar();

        FXMLLoader view = Fx.carregar("configComunicacao.fxml");
        TextField ip = Fx.no(view, "ta_IP");
        TextField porta = Fx.no(view, "ta_Porta");
        assertEquals("127.0.0.1", ip.getText());
        assertEquals("9100", porta.getText());

        // 300 exceeds the IPv4 octet maximum of 255, so the format check fails.
        ip.setText("300.1.1.1");
        salvarRecusado(view, "IP inválido (formato).");

        ip.setText("127.0.0.1");
        // 70000 lies beyond the top of the range named in the message, so the save is refused.
        porta.setText("70000");
        salvarRecusado(view, "Porta inválida [0 - 65536].");
    }

    @Test
    void serialListaAsPortasESalvaAEscolhida() throws Exception {
        Configuracao.ValoresIniciais();
        Configuracao.setUSB(false);
        Configuracao.setSerial(true);
        Configuracao.setStringPortaSerial("COM1");
        Configuracao.salvar();

        FXMLLoader view = Fx.carregar("configComunicacao.fxml");
        ComboBox<String> portas = Fx.no(view, "cb_Serial");
        // The combo lists COM1 to COM10 and preselects the saved port.
        assertEquals(List.of("COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "COM10"),
                portas.getItems());
        assertEquals("COM1", portas.getValue());

        Fx.naFx(() -> {
            portas.getSelectionModel().select("COM2");
            ((TextField) Fx.no(view, "ta_BaudRate")).setText("19200");
            ((Button) Fx.no(view, "bt_Salvar")).fire();
        });
        assertEquals("Informações salvas com sucesso!", status(view));
        // Reset before loading, so COM2 and 19200 can only come from the file.
        Configuracao.ValoresIniciais();
        Configuracao.carregar();
        assertEquals("COM2", Configuracao.getStringPortaSerial());
        assertEquals(19200, Configuracao.getBaudRate());

        // With no port selected, Salvar must refuse and leave the file as the last successful save
        // wrote it.
        Fx.naFx(() -> portas.getSelectionModel().clearSelection());
        salvarRecusado(view, "Selecionar uma opçao para a porta Serial.");
    }
}
