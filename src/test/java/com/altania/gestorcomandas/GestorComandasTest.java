/*
 * Tests the main window. One test loads gestorComandas.fxml and fires each menu button by its
 * text, checking that the single child of painelPrincipal is replaced by a new view. The other
 * test runs this class's main in a separate JVM, where it clicks Sair, and expects exit status 0.
 */
package com.altania.gestorcomandas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import org.junit.jupiter.api.Test;

class GestorComandasTest extends Fx {

    /**
     * Fires the first button whose text equals texto exactly; orElseThrow fails with
     * NoSuchElementException when none matches. Callers run it on the FX thread.
     */
    static void clicar(Parent raiz, String texto) {
        raiz.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> texto.equals(b.getText())).findFirst().orElseThrow().fire();
    }

    @Test
    void abreComLayoutECadaBotaoCarregaSuaView() throws Exception {
        FXMLLoader principal = Fx.carregar("gestorComandas.fxml");
        Parent raiz = principal.getRoot();
        AnchorPane painel = Fx.no(principal, "painelPrincipal");

        assertEquals("v2.0.1", ((Label) Fx.no(principal, "label_Versao")).getText());
        // The layout view is the one shown at start.
        assertNotNull(painel.getChildren().get(0).lookup("#bt_EnviarImpressora"));

        // Each pair is a button text and an id that only the view it loads contains. The layout
        // view comes again at the end, so reopening it is also checked to build a new node.
        String[][] botoes = {
            {"Testar comunicação", "circle_testeComunicacao"},
            {"Config. layout comanda", "bt_EnviarImpressora"},
            {"Atualizar FW", "bt_EnviarImpressoraFW"},
            {"Config. comunicação", "bt_Salvar"},
            {"Config. layout comanda", "bt_EnviarImpressora"},
        };
        for (String[] botao : botoes) {
            Node antes = painel.getChildren().get(0);
            // Click and read in one FX task, so the replacement has already happened when the
            // child is read.
            Node depois = Fx.noFx(() -> {
                clicar(raiz, botao[0]);
                return painel.getChildren().get(0);
            });
            assertEquals(1, painel.getChildren().size());
            assertNotSame(antes, depois, botao[0]);
            assertNotNull(depois.lookup("#" + botao[1]), botao[0]);
        }
    }

    @Test
    void sairEncerraComStatusZero() throws Exception {
        Process programa = Fx.java("-cp", System.getProperty("java.class.path"), GestorComandasTest.class.getName());
        boolean terminou = programa.waitFor(30, TimeUnit.SECONDS);
        // Kills the process if it did not exit in time; exitValue below needs it to have ended.
        programa.destroyForcibly();
        assertTrue(terminou, "o programa não terminou");
        assertEquals(0, programa.exitValue());
    }

    /** Programa do teste sairEncerraComStatusZero: abre a janela principal e clica em Sair. */
    public static void main(String[] args) {
        // No window is shown: the layout is loaded and Sair is fired directly, so the JVM's exit
        // status depends on that button alone.
        Platform.startup(() -> {
            try {
                clicar(FXMLLoader.load(GestorComandasTest.class.getResource("/fxml/gestorComandas.fxml")), "Sair");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
