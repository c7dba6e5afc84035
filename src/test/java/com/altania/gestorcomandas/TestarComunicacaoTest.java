/*
 * Tests the communication check view, which runs its check when it loads. cores reads the fills of
 * the three status circles in order, and rotulo reads the label naming the configured connection.
 * With no configuration file the view is expected to report USB and reach the simulator. The
 * TCP/IP test saves the loopback address and the simulator's port. Without a simulator, the first
 * two circles are expected to turn red.
 */
package com.altania.gestorcomandas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.altania.gestorcomandas.utilidades.Configuracao;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;

import org.junit.jupiter.api.Test;

class TestarComunicacaoTest extends Fx {

    /**
     * The order is: starting the test, waiting for the printer, test result.
     */
    static Paint[] cores(FXMLLoader view) {
        return new Paint[] {
            ((Circle) Fx.no(view, "circle_iniciandoTesteComunicacao")).getFill(),
            ((Circle) Fx.no(view, "circle_aguardandoImpressora")).getFill(),
            ((Circle) Fx.no(view, "circle_testeComunicacao")).getFill(),
        };
    }

    static String rotulo(FXMLLoader view) {
        return ((Label) Fx.no(view, "lb_TesteComunicacao")).getText();
    }

    @Test
    void usbComImpressoraRespondendoFicaVerde() throws Exception {
        try (ImpressoraSimulada impressora = new ImpressoraSimulada()) {
            FXMLLoader view = Fx.carregar("testarComunicacao.fxml");

            assertEquals("[ Config ] - USB", rotulo(view));
            assertArrayEquals(new Paint[] {Color.GREEN, Color.GREEN, Color.GREEN}, cores(view));
        }
    }

    @Test
    void tcpIpConfiguradoUsaIpEPortaSalvos() throws Exception {
        Configuracao.ValoresIniciais();
        Configuracao.setUSB(false);
        Configuracao.setTCPIP(true);
        Configuracao.setIP("127.0.0.1");
        // The same port the simulator listens on, so the TCP path reaches it as well.
        Configuracao.setPorta(ImpressoraSimulada.PORTA);
        Configuracao.salvar();

        try (ImpressoraSimulada impressora = new ImpressoraSimulada()) {
            FXMLLoader view = Fx.carregar("testarComunicacao.fxml");

            assertEquals("[ Config ] - IP: 127.0.0.1 | Porta: " + ImpressoraSimulada.PORTA, rotulo(view));
            assertArrayEquals(new Paint[] {Color.GREEN, Color.GREEN, Color.GREEN}, cores(view));
        }
    }

    @Test
    void semImpressoraFicaVermelho() throws Exception {
        FXMLLoader view = Fx.carregar("testarComunicacao.fxml");

        // The last circle is expected to stay grey rather than turn red.
        assertArrayEquals(new Paint[] {Color.RED, Color.RED, Color.GREY}, cores(view));
    }
}
