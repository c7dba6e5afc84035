/*
 * Tests the comanda layout view: the fields a user fills, the text it sends to the printer
 * simulator, and its validation messages. preencher sets every field in one FX task, and clicar
 * fires a button and returns its dialog, already closed. Each send test waits in
 * ImpressoraSimulada.aguardar for the closing marker of the transmission before it checks the
 * received text. The last test covers the About dialog, the visibility rules of the comanda number
 * options, and how they reload from the saved configuration.
 */
package com.altania.gestorcomandas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altania.gestorcomandas.utilidades.Configuracao;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLayoutTest extends Fx {

    /**
     * Loaded fresh for each test by abrirView, after Fx has started the toolkit.
     */
    FXMLLoader view;

    @BeforeEach
    void abrirView() throws Exception {
        view = Fx.carregar("configLayout.fxml");
    }

    /** Preenche a tela como o usuário: logo, mensagem, modelo/flag/código de barras e itens. */
    void preencher(boolean logo, String mensagem, int modelo, String flag, String codigo) throws Exception {
        // Every field is set on each call, so a later call replaces all values from the one
        // before; modelo is an index into the barcode combo.
        Fx.naFx(() -> {
            ((CheckBox) Fx.no(view, "cb_Logo")).setSelected(logo);
            ((TextArea) Fx.no(view, "ta_Mensagem")).setText(mensagem);
            ((ComboBox<?>) Fx.no(view, "combo_CodBarras")).getSelectionModel().select(modelo);
            ((TextField) Fx.no(view, "ta_Flag")).setText(flag);
            ((TextField) Fx.no(view, "ta_CodBarras")).setText(codigo);
            ((TextArea) Fx.no(view, "ta_ListaItens")).setText("Item A\nItem B");
        });
    }

    /** Clica no botão e devolve o diálogo que ele abre, já fechado. */
    DialogPane clicar(String botao) throws Exception {
        // Goes through Fx.dialogoDe, so the test fails when the button opens no dialog.
        return Fx.dialogoDe(((Button) Fx.no(view, botao))::fire);
    }

    String status() {
        return ((Label) Fx.no(view, "lb_ConfigLayoutComanda")).getText();
    }

    @Test
    void enviarImpressoraMandaContadorBipEScript() throws Exception {
        try (ImpressoraSimulada impressora = new ImpressoraSimulada()) {
            // No logo, two message lines, barcode model at index 1, flag 2 and code 1234.
            preencher(false, "Linha 1\nLinha 2", 1, "2", "1234");

            assertEquals("Dados enviados/salvos com sucesso!", clicar("bt_EnviarImpressora").getContentText());
            assertEquals("Dados enviados com sucesso!", status());

            // Waits for the end marker, because the simulator writes to its file while the view is
            // still sending.
            String recebido = impressora.aguardar("EOP\r\n");
            int contador = recebido.indexOf("USER COUNTER 31,129,\"3\",00001\r\n");
            int bip = recebido.indexOf("USER BEEP 1\r\n");
            int script = recebido.indexOf("DOWNLOAD F,\"00000.BAS\"\r\nSIZE 76 mm, 73 mm\r\n");
            // indexOf gives -1 for a missing piece, so this check enforces both presence and the
            // order counter, then beep, then script.
            assertTrue(contador >= 0 && bip > contador && script > bip, recebido);
            // Message lines sit at y 10 and 44, 34 units apart.
            assertTrue(recebido.contains("TEXT 23,10,\"3\",0,1,1,\"Linha 1\"\r\nTEXT 23,44,\"3\",0,1,1,\"Linha 2\"\r\n"));
            // The barcode data starts with flag 2, followed by code 1234.
            assertTrue(recebido.contains("BARCODE 5,183,\"EAN13\",57,2,0,2,4,\"212340\"+NWBC$\r\n"));
            // Items start lower, at y 381 and 453, 72 units apart.
            assertTrue(recebido.contains("TEXT 24,381,\"3\",0,1,1,\"Item A\"\r\nTEXT 24,453,\"3\",0,1,1,\"Item B\""));
            assertTrue(recebido.endsWith("PRINT 1,1\r\nEOP\r\n"));
            // With the logo checkbox cleared, no image is sent.
            assertFalse(recebido.contains("BMP"));
        }
    }

    @Test
    void enviarComLogoMandaOBmpEImprimeOMesmoArquivo(@TempDir Path pasta) throws Exception {
        File bmp = pasta.resolve("logo.bmp").toFile();
        // An 8x8 one-bit image, small enough that its raw bytes can be compared within the
        // received text.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_BINARY), "bmp", bmp);
        byte[] imagem = Files.readAllBytes(bmp.toPath());

        try (ImpressoraSimulada impressora = new ImpressoraSimulada()) {
            preencher(true, "Linha 1", 1, "2", "1234");
            // o caminho que handleLogo põe no rótulo depois de conferir a imagem
            Fx.naFx(() -> ((Label) Fx.no(view, "lb_Logo")).setText(bmp.getPath()));

            clicar("bt_EnviarImpressora");

            String recebido = impressora.aguardar("EOP\r\n");
            // ISO-8859-1 maps each byte to one char, the same way aguardar decodes, so the image
            // bytes compare exactly. The download must come before anything else and must state
            // the file length.
            assertTrue(recebido.startsWith("DOWNLOAD F,\"ALTANIA.BMP\"," + imagem.length + ","
                    + new String(imagem, StandardCharsets.ISO_8859_1)), recebido);
            // The script prints the downloaded image under the same file name.
            assertTrue(recebido.contains("PUTBMP 300,10,\"ALTANIA.BMP\"\r\n"));
        }
    }

    @Test
    void validacoesMostramErroENaoEnviamNada() throws Exception {
        try (ImpressoraSimulada impressora = new ImpressoraSimulada()) {
            // Three message lines exceed the limit of two.
            preencher(false, "a\nb\nc", 1, "2", "1234");
            assertEquals("Número máximo de linhas superior a 2.", clicar("bt_EnviarImpressora").getContentText());

            // Index 0 in the barcode combo counts as no model chosen.
            preencher(false, "Linha 1", 0, "2", "1234");
            assertEquals("Selecione um modelo para o código de barras no respectivo combobox.",
                    clicar("bt_EnviarImpressora").getContentText());

            // A three-digit code fails the digit-count check.
            preencher(false, "Linha 1", 1, "2", "123");
            assertEquals("Valor incorreto. Verifique a quantidade de dígitos.",
                    clicar("bt_EnviarImpressora").getContentText());

            // None of the three rejected sends reached the simulator, and the status label stays
            // empty.
            assertEquals(0, impressora.bytes().length);
            assertEquals("", status());
        }
    }

    @Test
    void testeDeImpressaoMandaVariaveisEExecutaOScript() throws Exception {
        try (ImpressoraSimulada impressora = new ImpressoraSimulada()) {
            preencher(false, "Linha 1", 1, "2", "1234");
            // Fired through naFx rather than clicar, because on success this button only sets the
            // status label and opens no dialog.
            Fx.naFx(() -> ((Button) Fx.no(view, "bt_TesteImpressao")).fire());

            assertEquals("Teste de impressão enviado com sucesso!", status());
            // The variable assignments come first, then the script name that runs them.
            assertEquals("TP$=\"2525,90\"\r\nUP$=\"9999,99\"\r\nTA$=\"44,44\"\r\nNW$=\"888,88\"\r\n"
                    + "NWBC$=\"000800\"\r\n00000.BAS\r\n", impressora.aguardar("00000.BAS\r\n"));
        }

        // Once the simulator has closed, the same button must report the connection failure in a
        // dialog.
        assertEquals("Verifique a conexão com a impressora!", clicar("bt_TesteImpressao").getContentText());
    }

    @Test
    void sobreEOpcoesDoNumeroDaComanda() throws Exception {
        // clicar from GestorComandasTest runs inside dialogoDe on the FX thread and finds the
        // About button by its text.
        assertTrue(Fx.dialogoDe(() -> GestorComandasTest.clicar(view.getRoot(), "Sobre")).getContentText().contains("BMP Monocromático"));

        CheckBox numero = Fx.no(view, "cb_NumeroComanda");
        CheckBox zerar = Fx.no(view, "cb_ZerarComanda");
        TextField valorInicial = Fx.no(view, "ta_ValorInicial");
        assertTrue(valorInicial.isVisible());

        // Checking Zerar hides the initial value field.
        Fx.naFx(zerar::fire);
        assertFalse(valorInicial.isVisible());

        // Unchecking the number option hides both dependent controls.
        Fx.naFx(numero::fire);
        assertFalse(zerar.isVisible());
        assertFalse(valorInicial.isVisible());

        // Checking it again shows Zerar, selected, together with the initial value field.
        Fx.naFx(numero::fire);
        assertTrue(zerar.isVisible() && zerar.isSelected() && valorInicial.isVisible());

        // "Zerar comanda" salvo desmarcado continua desmarcado ao reabrir a tela
        Configuracao.setZERAR(false);
        // Written to the file so the reopened view reads it when it loads.
        Configuracao.salvar();
        FXMLLoader reaberta = Fx.carregar("configLayout.fxml");
        assertFalse(((CheckBox) Fx.no(reaberta, "cb_ZerarComanda")).isSelected());
        assertFalse(((TextField) Fx.no(reaberta, "ta_ValorInicial")).isVisible());
    }
}
