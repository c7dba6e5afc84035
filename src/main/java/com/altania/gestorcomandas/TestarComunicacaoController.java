/*
 * Checks that the printer can be reached with the saved connection settings by opening and then
 * closing a connection through E1_Impressora. initialize reads Configuracao, turns the first
 * enabled mode (USB, then serial, then TCP/IP) into a state number 1-3 and runs MaquinaEstado at
 * once. The button handler repeats the run with that stored state. Three circles show the outcome:
 * the first two turn green when opening succeeds and red otherwise, and the third shows whether
 * closing succeeded.
 */
package com.altania.gestorcomandas;

import com.altania.gestorcomandas.comunicacao.E1_Impressora;
import com.altania.gestorcomandas.utilidades.Configuracao;
import com.altania.gestorcomandas.utilidades.Utilidades;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class TestarComunicacaoController implements Initializable {

    Utilidades utils = new Utilidades();
    
    /**
     * Connection mode chosen in initialize: 1 USB, 2 serial, 3 TCP/IP. It stays 0 when no mode is
     * set.
     */
    int iStatus = 0;

    @FXML
    private Circle circle_iniciandoTesteComunicacao;
    @FXML
    private Circle circle_aguardandoImpressora;
    @FXML
    private Circle circle_testeComunicacao;
    @FXML
    private Label lb_TesteComunicacao;
    @FXML
    private Button bt_TesteComunicacao;
    @FXML
    private Separator sep_01;


   
    @FXML
    private void handleTesteComunicacao(ActionEvent event) {
        try {
            utils.Log("bt Iniciar teste de comunicação");

            // Reuses the mode chosen in initialize.
            MaquinaEstado(iStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) { // Ao iniciar, Efetua automaticamente o teste de comunicação

        lb_TesteComunicacao.setText("");
        
        circle_iniciandoTesteComunicacao.setFill(Color.GREY);
        circle_aguardandoImpressora.setFill(Color.GREY);
        circle_testeComunicacao.setFill(Color.GREY);

        bt_TesteComunicacao.setVisible(false);
        sep_01.setVisible(false);
        
        Configuracao.carregar();
        
        if (Configuracao.isUSB()) {
            iStatus = 1;
        } else if (Configuracao.isSerial()) {
            iStatus = 2;
        } else if (Configuracao.isTCPIP()) {
            iStatus = 3;
        }

        MaquinaEstado(iStatus);
    }

    /**
     * The parameter hides the field of the same name. Each case opens a connection with a type
     * code 1-3, the string "i8" and that mode's address and number; a return of 0 counts as
     * success.
     */
    public void MaquinaEstado(int iStatus)
    {
        String sPorta;
        int iBaudRate;
        String sIP;
        int iPorta;
        
        // Starts non-zero, so an unknown state, such as 0 when no mode is saved, ends in the
        // failure branch with red circles.
        int iResp = 1;
        lb_TesteComunicacao.setText("");
        
        switch (iStatus) {
            case 1:
                // Configuraçao USB
                lb_TesteComunicacao.setText("[ Config ] - USB");
                
                iResp = E1_Impressora.INSTANCE.AbreConexaoImpressora(1, "i8", "USB", 0);
                
                break;
            case 2:
                // Configuraçao Serial

                Configuracao.carregar();

                sPorta = Configuracao.getStringPortaSerial();
                iBaudRate = Configuracao.getBaudRate();
                 
                lb_TesteComunicacao.setText("[ Config ] - Porta: " + sPorta + " | Baud Rate: " + iBaudRate);

                iResp = E1_Impressora.INSTANCE.AbreConexaoImpressora(2, "i8", sPorta, iBaudRate);
                
                break;
            case 3:
                // Configuraçao TCP/IP

                Configuracao.carregar();

                sIP = Configuracao.getIP();
                iPorta = Configuracao.getPorta();
                
                lb_TesteComunicacao.setText("[ Config ] - IP: " + sIP + " | Porta: " + iPorta);

                iResp = E1_Impressora.INSTANCE.AbreConexaoImpressora(3, "i8", sIP, iPorta);
                
                break;
            default:
                break;
        }
        
        
        if (iResp == 0) {

           circle_iniciandoTesteComunicacao.setFill(Color.GREEN);
           circle_aguardandoImpressora.setFill(Color.GREEN);

           // The connection is closed only after a successful open, and the third circle shows
           // whether that close succeeded.
           if (E1_Impressora.INSTANCE.FechaConexaoImpressora() == 0) {
                circle_testeComunicacao.setFill(Color.GREEN);
            }
            else {
                circle_testeComunicacao.setFill(Color.RED);
            }
        }
        else {
            // On failure the third circle is left unchanged, which is grey on the first run.
            circle_iniciandoTesteComunicacao.setFill(Color.RED);
            circle_aguardandoImpressora.setFill(Color.RED);
        }
        
    }
}
