/*
 * Edits and saves how the application reaches the printer: USB, serial port or TCP/IP. initialize
 * loads the stored settings through Configuracao, sets the radio buttons from them and shows only
 * the fields for the stored mode. The radio handlers switch field visibility the same way through
 * ResetValores. handleSalvar runs Salvar, which validates the fields of the selected mode, copies
 * them into Configuracao and calls Configuracao.salvar(), reporting the outcome in a status label
 * or an error dialog.
 */
package com.altania.gestorcomandas;

import com.altania.gestorcomandas.utilidades.Configuracao;
import com.altania.gestorcomandas.utilidades.Utilidades;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;

public class ConfigComunicacaoController implements Initializable {

    Utilidades utils = new Utilidades();
    private static final String IP_PATTERN =
            "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}" +
                    "(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";


    @FXML
    private RadioButton rd_USB;
    @FXML
    private RadioButton rd_Serial;
    @FXML
    private RadioButton rd_TCP;
    @FXML
    private ComboBox cb_Serial;
    @FXML
    private TextField ta_IP;
    @FXML
    private TextField ta_Porta;
    @FXML
    private Button bt_Salvar;
    @FXML
    private Label lb_ConfigurarComunicacao;
    @FXML
    private TextField ta_BaudRate;
    @FXML
    private Separator sep_01;


    /**
     * NumberFormatException comes from the port or baud rate parsing in Salvar and is shown as
     * "Número inválido"; other exceptions are only printed.
     */
    @FXML
    private void handleSalvar(ActionEvent event) {
        try {
            utils.Log("btn Salvar configuração");

            Salvar();

        } catch (NumberFormatException e) {
            utils.MensagemTela(Alert.AlertType.ERROR, "Erro ao configurar comunicação!", "Número inválido.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void handleClickUSB(ActionEvent event)
    {
        try {
            utils.Log("radio USB");

            // USB needs no parameters, so only the save button is shown.
            ResetValores(false, false, false, true, false);
            AtualizarStatus("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void handleClickSerial(ActionEvent event)
    {
        try {
            utils.Log("radio Serial");

            // Refilling the combo box clears any earlier selection, so a port must be chosen again
            // before saving.
            ResetValores(true, false, false, true, true);
            AtualizarStatus("");
            CarregarValoresComboBox();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void handleClickTCP(ActionEvent event)
    {
        try {
            utils.Log("radio TCP/IP");

            ResetValores(false, true, true, true, false);
            AtualizarStatus("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isIPValido(final String endereco) {

        return endereco.matches(IP_PATTERN);
    }

    /**
     * Strings over five characters are rejected without parsing, so Integer.parseInt cannot
     * overflow. The accepted range is 1 to 65535. Non-digit text throws NumberFormatException,
     * which the catch in handleSalvar shows as an error before Configuracao.salvar() runs.
     */
    public static boolean isPortaValida(final String sPorta) {
        int porta = 0;
        if (sPorta.length() <= 5)
        {
            porta = Integer.parseInt(sPorta);
        }

        return (porta > 0 && porta < 65536);
    }

    /**
     * Offers COM1 to COM10. The selected index (0-9) is what Salvar stores with setSerialComboBox.
     */
    private void CarregarValoresComboBox() {

        cb_Serial.getItems().clear();
        for (int i = 1; i <= 10; i++) {
            cb_Serial.getItems().add("COM" + i);
        }

    }

    /**
     * Parameter order: serial combo, IP field, port field, save button, baud rate field.
     */
    private void ResetValores(boolean bS, boolean bIP, boolean bPorta, boolean bSalvar, boolean bBR) {

        cb_Serial.setVisible(bS);
        ta_IP.setVisible(bIP);
        ta_Porta.setVisible(bPorta);
        bt_Salvar.setVisible(bSalvar);
        ta_BaudRate.setVisible(bBR);

    }

    private void Salvar() {

        // The mode flags are written into Configuracao before validation, so they change in memory
        // even when an error below stops the save.
        Configuracao.setUSB(rd_USB.isSelected());
        Configuracao.setSerial(rd_Serial.isSelected());
        Configuracao.setTCPIP(rd_TCP.isSelected());

        int iComboSerial = cb_Serial.getSelectionModel().getSelectedIndex();
        String sIP = ta_IP.getText();
        String sPorta = ta_Porta.getText();

        boolean bStatus = false;

        String sTexto = "";

        // The checks run in order and only the first failing one is reported; USB mode skips them
        // all.
        if (rd_Serial.isSelected() && (iComboSerial == -1) )
        {
            sTexto = "Selecionar uma opçao para a porta Serial.";
        }
        else if (rd_TCP.isSelected() && sIP.isEmpty())
        {
            sTexto = "Inserir um valor para o IP.";
        }
        else if (rd_TCP.isSelected() && !isIPValido(sIP))
        {
            sTexto = "IP inválido (formato).";
        }
        else if (rd_TCP.isSelected() && sPorta.isEmpty())
        {
            sTexto = "Inserir um valor para a Porta.";
        }
        else if (rd_TCP.isSelected() && !isPortaValida(sPorta))
        {
            sTexto = "Porta inválida [0 - 65536].";
        }
        else
        {
            bStatus = true;
        }

        if (bStatus) {
            if (rd_Serial.isSelected()) {
                Configuracao.setSerialComboBox(iComboSerial);
                // getValue is non-null here because the check above required a selection.
                Configuracao.setStringPortaSerial(cb_Serial.getValue().toString());
                // The baud rate is parsed without a prior check. Non-numeric text throws into the
                // catch of handleSalvar, which shows the error.
                Configuracao.setBaudRate(Integer.parseInt(ta_BaudRate.getText()));
            }
            if (rd_TCP.isSelected()) {
                Configuracao.setIP(sIP);
                // isPortaValida has already parsed this text successfully, so this parse does not
                // throw.
                Configuracao.setPorta(Integer.parseInt(sPorta));
            }

            // The status label reports whether Configuracao.salvar() succeeded.
            if (Configuracao.salvar()) {
                AtualizarStatus("Informações salvas com sucesso!");
            } else {
                AtualizarStatus("Erro ao salvar informações!");
            }
        }
        else {
            utils.MensagemTela(Alert.AlertType.ERROR, "Erro ao configurar comunicação!", sTexto);
        }


    }

    private void AtualizarStatus(String sMsg) {

        lb_ConfigurarComunicacao.setText(sMsg);

    }


    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Settings are loaded before the radio buttons are set from them, and the combo box is
        // filled before the saved index is selected in it.
        Configuracao.carregar();

        CarregarValoresComboBox();

        rd_USB.setSelected(Configuracao.isUSB());
        rd_Serial.setSelected(Configuracao.isSerial());
        rd_TCP.setSelected(Configuracao.isTCPIP());

        // rd_Serial, rd_TCP and sep_01 are hidden here, and no method in this class makes them
        // visible again.
        rd_Serial.setVisible(false);
        cb_Serial.setVisible(false);
        ta_BaudRate.setVisible(false);
        rd_TCP.setVisible(false);
        ta_IP.setVisible(false);
        ta_Porta.setVisible(false);
        sep_01.setVisible(false);
        bt_Salvar.setVisible(false);


        // In USB mode even the save button stays hidden until a radio button is clicked.
        if (rd_USB.isSelected()) {
            ResetValores(false, false, false, false, false);
        } else if (rd_Serial.isSelected()) {
            ResetValores(true, false, false, true, true);

            cb_Serial.getSelectionModel().select(Configuracao.getSerialComboBox());

            ta_BaudRate.setText(String.valueOf(Configuracao.getBaudRate()));
        } else if (rd_TCP.isSelected()) {
            ResetValores(false, true, true, true, false);

            String sIP = Configuracao.getIP();
            int iPorta = Configuracao.getPorta();

            ta_IP.setText(sIP.isEmpty() ? "" : sIP);
            // A stored port of 0 is shown as an empty field.
            ta_Porta.setText(iPorta == 0 ? "" : String.valueOf(iPorta));
        }
    }
}
