/*
 * Lets the user pick a firmware file and sends it to the printer in three commands, logging each
 * step to a text area. handleCarregarArquivo stores the chosen path in sPath and reveals the send
 * button. handleEnviarFWImpressora then runs AtualizarFW, which reads the file and builds each
 * command from a fixed eight-byte header plus file bytes. It passes each command to
 * VerificaComandoOk, which sends it through Utilidades and compares the printer's four-byte reply
 * with the command's last four bytes. A failed step stops the sequence, shows recovery
 * instructions and hides the send button, so a file must be picked again before retrying.
 */
package com.altania.gestorcomandas;

import com.altania.gestorcomandas.utilidades.Utilidades;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;

public class AtualizarFWController implements Initializable {

    /**
     * Shared helper used below for logging, dialogs and the printer send and receive calls.
     */
    Utilidades utils = new Utilidades();
        
    /**
     * Path of the last chosen file. It stays empty until a pick succeeds, and AtualizarFW returns
     * false at once while it is empty.
     */
    String sPath = "";
    /**
     * Both folders are relative to the working directory; the radio buttons choose which one the
     * file dialog opens in.
     */
    String PADRAO = "./Atualizacao_FW/Padrão";
    String COMANDAS = "./Atualizacao_FW/Comandas";
    
    @FXML
    private RadioButton rd_Padrao;
    @FXML
    private RadioButton rd_Comandas;
    @FXML
    private Label lb_pathFW;
    @FXML
    private TextArea ta_Obs;
    @FXML
    private Button bt_CarregarArquivoFW;
    @FXML
    private Button bt_EnviarImpressoraFW;

    
    @FXML
    private void handleCarregarArquivo(ActionEvent event) {
        try {
            utils.Log("btn Carregar Arquivo");
            
            FileChooser filechooser = new FileChooser();
            filechooser.setTitle("Selecionar FW");

            String sPasta;

            if (rd_Padrao.isSelected())
            {
                sPasta = PADRAO;
            }

            else
            {
                sPasta = COMANDAS;
            }

            // The Comandas folder is used whenever rd_Padrao is not selected, even if neither
            // radio button is set.
            filechooser.setInitialDirectory(new File(sPasta));
            filechooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("FMW files", "*.fmw"));

            // A cancelled dialog returns null: the previous file and the send button stay as
            // they were.
            File arquivo = filechooser.showOpenDialog(null);
            if (arquivo == null) return;
            sPath = arquivo.getPath();

            lb_pathFW.setText(sPath);
            // The check matches "fmw" anywhere in the path, including folder names; the extension
            // filter above is what limits the listed files to .fmw.
            if (sPath.contains("fmw")){
               bt_EnviarImpressoraFW.setVisible(true);
            }
        } catch (Exception e) {

            // Any exception from the dialog shows an error and blanks the path label.
            utils.MensagemTela(Alert.AlertType.ERROR, "Arquivo FW.", "Erro ao carregar arquivo!");
            lb_pathFW.setText("");

            e.printStackTrace();
        }
    }

    @FXML
    private void handleEnviarFWImpressora(ActionEvent event) {
        try {
            utils.Log("btn Enviar FW Impressora");

            // AtualizarFW already shows its own success dialog, so on success the user sees two
            // information dialogs.
            if (AtualizarFW()){
                utils.MensagemTela(Alert.AlertType.INFORMATION, "Atualizar FW.", "FW atualizado com sucesso!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Called on every failed step. It hides the send button and blanks the path label, so the file
     * must be loaded again before another attempt.
     */
    private void MensagemErroFW(){

        utils.MensagemTela(Alert.AlertType.ERROR, "Erro ao atualizar FW.", "1. Verifique a conexão com a impressora.\r\n"+
                "2. Desligue a impressora.\r\n"+
                "3. Aguarde 10 segundos.\r\n"+
                "4. Ligue a impressora.\r\n"+
                "5. Repita o processo de atualização de FW.");
        
        bt_EnviarImpressoraFW.setVisible(false);
        lb_pathFW.setText("");
    }

    /**
     * Writes a step title, pads it with dots to 40 characters and leaves the line open for
     * MensagemObsResultado. Example: the 26-character "-> Enviando comando - Flag" gets a space,
     * 14 dots and a space; a title of 40 or more characters gets no dots.
     */
    private void MensagemObs(String sT) {

        int iT = sT.length();
        ta_Obs.appendText((sT+" "));
        for (int i = iT; i < 40; i++) {
            ta_Obs.appendText(".");
        }
        ta_Obs.appendText(" ");

    }

    /**
     * Closes the line that MensagemObs opened with OK or ERRO and a line break.
     */
    private void MensagemObsResultado(boolean bLine) {

        if (bLine) {
            ta_Obs.appendText("OK");
        } else {
            ta_Obs.appendText("ERRO");
        }

        ta_Obs.appendText("\r\n");

    }
    
    private boolean AtualizarFW()
    {   
        boolean bRet = false;
        
        // The log is cleared on each run, so only the latest attempt is shown.
        ta_Obs.clear();
        ta_Obs.appendText("*** Log de eventos ***\r\n\r\n");
       
        try {
            // With no file chosen, this returns false without writing a result line or showing an
            // error dialog.
            if (sPath.length() <= 0) return bRet;
            
            // The file is split: bytes 0-3 go with the first command, 4-7 with the second, and 8
            // onward with the third. An unreadable file, or one shorter than 8 bytes, throws an
            // exception, caught below as a failed step.
            byte[] bFileFW = Files.readAllBytes(Paths.get(sPath));
            int iFileFW = bFileFW.length;
            
            byte[] bComando;
            
            MensagemObs("-> Enviando comando - Flag");
            
            // First command: the fixed header with byte 7 set to 0x00, followed by file bytes 0-3,
            // which are also the bytes the reply must echo.
            bComando = new byte[12];
            bComando[0] = 0x1F;
            bComando[1] = 0x1B;
            bComando[2] = 0x1F;
            bComando[3] = 0x00;
            bComando[4] = 0x00;
            bComando[5] = 0x01;
            bComando[6] = (byte)0xF0;
            bComando[7] = 0x00;
            bComando[8] = bFileFW[0];
            bComando[9] = bFileFW[1];
            bComando[10] = bFileFW[2];
            bComando[11] = bFileFW[3];
            
            // With a 12-byte command and 4 echo bytes, the check compares command bytes 8-11, that
            // is file bytes 0-3, with the reply.
            if (!VerificaComandoOk(bComando, 4)) {
               MensagemObsResultado(false);
               MensagemErroFW();
               return false;
           }
           else {
               MensagemObsResultado(true);
               MensagemObs("-> Enviando comando - Tamanho");
           }
            
            // Second command: the same header with byte 7 set to 0x01, carrying file bytes 4-7.
            bComando = new byte[12];
            bComando[0] = 0x1F;
            bComando[1] = 0x1B;
            bComando[2] = 0x1F;
            bComando[3] = 0x00;
            bComando[4] = 0x00;
            bComando[5] = 0x01;
            bComando[6] = (byte)0xF0;
            bComando[7] = 0x01;
            bComando[8] = bFileFW[4];
            bComando[9] = bFileFW[5];
            bComando[10] = bFileFW[6];
            bComando[11] = bFileFW[7];
            
           if (!VerificaComandoOk(bComando, 4)) {
               MensagemObsResultado(false);
               MensagemErroFW();
               return false;
           }
           else {
               MensagemObsResultado(true);
               MensagemObs("-> Enviando comando - FW (dados)");
           }
            
            // The third command is as long as the file. Its first eight bytes are overwritten with
            // the header (byte 7 = 0x02) and bytes 8 onward are copied unchanged, so the echo
            // check covers the file's last four bytes. Example: a 1000-byte file gives a 1000-byte
            // command checked on bytes 996-999.
            bComando = new byte[iFileFW];
            bComando[0] = 0x1F;
            bComando[1] = 0x1B;
            bComando[2] = 0x1F;
            bComando[3] = 0x00;
            bComando[4] = 0x00;
            bComando[5] = 0x01;
            bComando[6] = (byte)0xF0;
            bComando[7] = 0x02;
            
            for (int i = 8; i < iFileFW; i++) {
               bComando[i] = bFileFW[i];
           }
            
           if (VerificaComandoOk(bComando, 4)) {
               MensagemObsResultado(true);
               
               // The success text names the firmware type from the radio selection at send time,
               // not at the time the file was picked.
               if (rd_Padrao.isSelected()) {
                   MensagemObs("\r\nAtualização para \"FW - Padrão\" realizada com sucesso!");
               } else {
                   MensagemObs("\r\nAtualização para \"FW - Comandas\" realizada com sucesso!");
               }
               
               utils.MensagemTela(Alert.AlertType.INFORMATION, "Atualizar FW.", "Atualização de FW realizada com sucesso!");
               
               // Hiding the button after success means another send needs a new file pick.
               bt_EnviarImpressoraFW.setVisible(false);
               bRet = true;
           }
           else {
               MensagemObsResultado(false);
               MensagemErroFW();
               return false;
           }
        } catch (Exception e) {
            // Exceptions, including those from a short or unreadable file, end the run the same
            // way as a rejected command.
            MensagemObsResultado(false);
            MensagemErroFW();
            e.printStackTrace();
        }
        
        return bRet;
    }
    
        /**
         * Returns false if the send fails, or, when retorno > 0, if the reply is not exactly four
         * bytes or its last retorno bytes differ from the command's. With retorno 0 only the send
         * result counts. Example with a 12-byte command and retorno 4: i=0 compares bComando[11]
         * with bRetorno[3], and i=3 compares bComando[8] with bRetorno[0].
         */
        private boolean VerificaComandoOk(byte[] bComando, int retorno) { // Envia o comando e confere se os últimos bytes
                                                                          // retornados são iguais aos do comando
            byte[] bRetorno;
            int iT = bComando.length;
            boolean bRet = true;

            if (utils.EnviarDadosImpressora(bComando, retorno)) {
                if (retorno > 0) {
                    bRetorno = utils.DadosRecebidosImpressora();

                    if (bRetorno.length != 4) return false;
                    
                    // Every position is checked instead of stopping at the first mismatch; the
                    // result is the same either way.
                    for (int i = 0; i < retorno; i++) {
                        if (bComando[iT-1-i] != bRetorno[retorno-1-i]) {
                            bRet = false;
                        }
                    }
                }
            } else {
                bRet = false;
            }

            return bRet;
        }

    /**
     * The view starts with the Padrão folder selected, an empty path label, the send button hidden
     * and an empty log.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        rd_Padrao.setSelected(true);
        
        lb_pathFW.setText("");
        bt_EnviarImpressoraFW.setVisible(false);
        
        ta_Obs.setText("");
    }
}
