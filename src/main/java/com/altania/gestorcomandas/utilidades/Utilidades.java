/*
 * Provides helpers for a JavaFX screen and a printer link: it logs to standard output, shows modal
 * alerts, checks text against line and column limits, checks numeric input, and talks to the
 * printer through E1_Impressora. VerificarComunicacao and EnviarDadosImpressora both reload
 * Configuracao, pick USB, serial or TCP/IP in that order of precedence, and open a connection that
 * each path closes again once it reaches the close step. EnviarDadosImpressora keeps the reply in
 * bRetorno, which DadosRecebidosImpressora then returns, so both must be called in that order on
 * the same instance. Validation failures are shown to the user through MensagemTela and returned
 * as false.
 */
package com.altania.gestorcomandas.utilidades;

import com.altania.gestorcomandas.comunicacao.E1_Impressora;
import com.sun.jna.ptr.IntByReference;

import java.util.Scanner;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

public class Utilidades {
    
    /**
     * Holds the reply bytes from the last successful EnviarDadosImpressora that received a
     * non-empty reply; a later failing call or an empty reply leaves the earlier value in place.
     */
    byte[] bRetorno;

    public void Log(String log) {
        System.out.println("[LOG COMANDAS] - " + log);
    }

    /**
     * showAndWait blocks until the user closes the dialog and must run on the JavaFX application
     * thread.
     */
    public void MensagemTela(AlertType tipo, String sElemento, String sMsg) {
        Alert alert = new Alert(tipo);
        alert.setTitle("Mensagem");
        alert.setHeaderText(sElemento);
        alert.setContentText(sMsg);
        alert.showAndWait();
    }

    public boolean ValidarTexto(String elemento, String texto, int linhas, int colunas) {
        int i = QuantasLinhas(texto);
        if (i > linhas) {
            MensagemTela(AlertType.ERROR, "Erro no campo \"" + elemento + "\".", "Número máximo de linhas superior a " + linhas + ".");
            return false;
        }
        int j = 0;
        // split drops trailing empty strings, and a carriage return before each newline stays in
        // the line and counts toward its length.
        for (String line : texto.split("\\n")) {
            j++;
            if (line.length() > colunas) {
                
                String sT;
                
                if(linhas > 1){
                    sT = "Número máximo de caracteres superior a " + colunas + " na linha " + j + ".";
                }
                else {
                    sT = "Número máximo de caracteres superior a " + colunas + ".";
                }
                
                MensagemTela(
                    AlertType.ERROR,
                    "Erro no campo \"" + elemento + "\".",
                    sT
                );
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts anything Double.parseDouble accepts, such as "1e3", " 2.5 " or "NaN"; a null str
     * raises NullPointerException, which is not caught here.
     */
    public boolean isNumeric(String elemento, String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            MensagemTela(AlertType.ERROR, "Erro no campo \"" + elemento + "\".", "Número inválido.");
            return false;
        }
        return true;
    }

    /**
     * Counts lines as Scanner sees them: "" gives 0, "a\n" gives 1 and "a\n\nb" gives 3.
     */
    public int QuantasLinhas(String sMsg) {
        int iAux = 0;
        Scanner sc = new Scanner(sMsg);
        while (sc.hasNextLine()) {
            iAux++;
            sc.nextLine();
        }
        sc.close();
        return iAux;
    }
    
    /**
     * Returns true only when both the open and the close return 0; if no mode is configured, no
     * open is attempted and the close result alone decides.
     */
    public boolean VerificarComunicacao() {
        int iStatus = 0;
        int iResp = 0;
        
        Configuracao.carregar();
        
        // USB wins over serial, and serial wins over TCP/IP, when more than one flag is set.
        if (Configuracao.isUSB()) iStatus = 1;
        else if (Configuracao.isSerial()) iStatus = 2;
        else if (Configuracao.isTCPIP()) iStatus = 3;
        
        switch(iStatus) {
            case 1:
                // The first argument repeats iStatus; for USB the last argument is 0, while serial
                // passes the baud rate and TCP/IP the port.
                iResp = E1_Impressora.INSTANCE.AbreConexaoImpressora(
                    1, "i8", "USB", 0
                );
                break;
            case 2:
                Configuracao.carregar();
                
                String sPorta = Configuracao.getStringPortaSerial();
                int iBaudRate = Configuracao.getBaudRate();
                
                iResp = E1_Impressora.INSTANCE.AbreConexaoImpressora(
                    2, "i8", sPorta, iBaudRate
                );
                break;
            case 3:
                Configuracao.carregar();
                
                String sIP = Configuracao.getIP();
                int iPorta = Configuracao.getPorta();
                
                iResp = E1_Impressora.INSTANCE.AbreConexaoImpressora(
                    3, "i8", sIP, iPorta
                );
                break;
        }
        
        if (iResp == 0) {
            if (E1_Impressora.INSTANCE.FechaConexaoImpressora() == 0) {
                return true;
            }
        }
        
        return false;
    }
       
    /**
     * Sends bDados and expects exactly retorno reply bytes, retrying reads until that count
     * arrives, then closes the connection and stores the reply for DadosRecebidosImpressora.
     */
    public boolean EnviarDadosImpressora(byte[] bDados, int retorno) {
        int iStatus = 0;
        int iResp = 0;
        
        Configuracao.carregar();
        
        if (Configuracao.isUSB()) iStatus = 1;
        else if (Configuracao.isSerial()) iStatus = 2;
        else if (Configuracao.isTCPIP()) iStatus = 3;
        
        switch(iStatus) {
            case 1:
                iResp = E1_Impressora.INSTANCE.AbreConexaoImpressora(
                    1, "i8", "USB", 0
                );
                
                // When the USB open returns -6, the connection is closed and opened once more, and
                // that second result is final.
                if (iResp == -6) {
                    E1_Impressora.INSTANCE.FechaConexaoImpressora();
                    iResp = E1_Impressora.INSTANCE.AbreConexaoImpressora(
                            1, "i8", "USB", 0
                    );
                }
                break;
            case 2:
                Configuracao.carregar();
                
                String sPorta = Configuracao.getStringPortaSerial();
                int iBaudRate = Configuracao.getBaudRate();                
                
                iResp = E1_Impressora.INSTANCE.AbreConexaoImpressora(
                    2, "i8", sPorta, iBaudRate
                );
                break;
            case 3:
                Configuracao.carregar();
                
                String sIP = Configuracao.getIP();
                int iPorta = Configuracao.getPorta();
                
                iResp = E1_Impressora.INSTANCE.AbreConexaoImpressora(
                    3, "i8", sIP, iPorta
                );
                break;
        }
                                        
        // An open failure returns before any close is called.
        if (iResp != 0) {
            return false;
        }
        
        // bResposta is the receive buffer with capacity retorno. iTamanhoResposta carries that
        // capacity in and the received count out.
        byte[] bResposta = new byte[retorno];
        
        IntByReference iTamanhoResposta = new IntByReference(retorno);        
        
        iResp = E1_Impressora.INSTANCE.DirectIO(
                bDados, bDados.length, bResposta, iTamanhoResposta
        );
        
        int iQuant = 0;
        int iLimite = 100;
 
        boolean bLib = false;
        
        // Repete a leitura até receber a quantidade esperada de bytes
        while((bLib == false) && (iQuant < iLimite)) {            
            // DirectIO writes the number of bytes read back into iTamanhoResposta, so it is reset
            // to the expected size before each retry. The retry sends an empty payload, so it only
            // reads. This allows up to 100 passes 100 ms apart, about 10 s.
            if((iResp == -81) || (iTamanhoResposta.getValue() != retorno)) {
                iTamanhoResposta.setValue(retorno);
        
                try {Thread.sleep(100);} catch (Exception e) { }                
                
                iResp = E1_Impressora.INSTANCE.DirectIO(
                        new byte[0], 0, bResposta, iTamanhoResposta
                );
            } else {
                bLib = true; 
            }            
            
            iQuant++;
        }
        
        // The last pass may still have brought the expected reply, so the reply itself is checked,
        // not the pass count. Every failure closes the connection it opened.
        if ((iResp == -81) || (iTamanhoResposta.getValue() != retorno)) {
            E1_Impressora.INSTANCE.FechaConexaoImpressora();
            return false;
        }
        
        if (iResp != 0) {
            E1_Impressora.INSTANCE.FechaConexaoImpressora();
            return false;
        }
        
        // The reply is stored only after a successful close, so a failed close discards it.
        if (E1_Impressora.INSTANCE.FechaConexaoImpressora() != 0) {
            return false;
        }
        
        // At this point the received count equals retorno, so bRetorno gets retorno bytes; a
        // retorno of 0 leaves bRetorno unchanged.
        if (iTamanhoResposta.getValue() > 0) {
            bRetorno = new byte[iTamanhoResposta.getValue()];
            for (int i=0; i<iTamanhoResposta.getValue(); i++) {
                bRetorno[i] = bResposta[i];
            }
        }
        
        return true;
    }
    
    /**
     * Replaces a missing stored reply with an empty array and returns the field itself, so a
     * caller that edits the array changes what later calls return.
     */
    public byte[] DadosRecebidosImpressora() {
        if (bRetorno == null || bRetorno.length <= 0) bRetorno = new byte[0];
        
        return bRetorno;
    }
    
}
