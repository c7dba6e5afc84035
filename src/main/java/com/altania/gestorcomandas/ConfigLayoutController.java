/*
 * JavaFX controller for a screen that configures a ticket layout, stores the choices through the
 * static Configuracao, and turns them into printer command text sent through Utilidades.
 * initialize copies Configuracao into the controls. Each print button first runs Salvar, which
 * validates the fields and writes the controls back into Configuracao. Test print then sends
 * sample variable values, while Enviar calls MontarArquivo, which reloads Configuracao and builds
 * the layout top to bottom. MontarArquivo moves the shared cursors xStartPositions and
 * yStartPositions as blocks are added, and sends the logo, counter and beep commands on its own.
 * It reports failure through the bErro field, which handleEnviarImpressora reads afterwards.
 */
package com.altania.gestorcomandas;

import com.altania.gestorcomandas.utilidades.Configuracao;
import com.altania.gestorcomandas.utilidades.Utilidades;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.Scanner;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.imageio.ImageIO;

public class ConfigLayoutController implements Initializable{

    /**
     * Configurações de Layout
     * Instanciar objetos
     */
    Utilidades utils = new Utilidades();

    /**
     * 
     * Atributos e Constantes
     */
    public static final String PATH      = "./layouts/1.i8comandas";
    public static final String PATH_FILE_CONFIG = "./layouts/variaveis.txt";
    /**
     * Cleared at the start of MontarArquivo and set by any failed step there;
     * handleEnviarImpressora sends the returned bytes only while it is still false.
     */
    boolean bErro = false;
    /**
     * Row pitch of the item table in ListaDeItens: each row, including the header and the TOTAL
     * row, is 72 units tall.
     */
    int baseX= 72;
    int baseTamanho= 60;
    /**
     * Height added in Tamanho for each line of the item list.
     */
    int baseAltura= 9;
    /**
     * Largest accepted logo size, passed to isTamanhoOk as x and y: 591 wide and 157 tall pass,
     * 592 wide fails.
     */
    int limImagemX = 591;
    int limImagemY = 157;
    /**
     * Full print width used to centre the logo horizontally.
     */
    int larguraTotal = 608;
    /**
     * Set by handleLogo after checking a chosen file; MontarArquivo refuses to send the logo while
     * it is false. It starts true, so a path restored from Configuracao counts as valid until a
     * new file is chosen.
     */
    boolean isLogoOk = true;
    /**
     * X of the USER COUNTER field; its y is always 31 below the COMANDA label.
     */
    int iPosicaoContadorX = 31;
    int iPosicaoContadorY = 297;   
    int xStartPositions = 0; // posição x
    int yStartPositions = 0; // posição y
    int yStartPositionsAux = 0; // aux pos y
    int yStartPositionsAux02 = 0; // aux2 pos y

    int yStartPositionsAux03 = 0; // aux3 pos y
    
   /**
    *  Atributos da classe ConfigLayoutController_FXML
    */
    @FXML private CheckBox cb_Logo;
    @FXML private CheckBox cb_ZerarComanda;
    @FXML private Button bt_Logo;
    @FXML private Label lb_Logo;
    @FXML private Label lb_ConfigLayoutComanda;
    @FXML private CheckBox cb_Mensagem;
    @FXML private TextArea ta_Mensagem;
    @FXML private CheckBox cb_NumeroComanda;
    @FXML private CheckBox cb_PesoLiquido;
    @FXML private CheckBox cb_RSKg;
    @FXML private CheckBox cb_CodBarras;
    @FXML private ComboBox combo_CodBarras;
    @FXML private TextField ta_CodBarras;
    @FXML private CheckBox cb_ValorTotal;
    @FXML private CheckBox cb_ListaItens;
    @FXML private TextArea ta_ListaItens;
    @FXML private TextField ta_Flag;
    @FXML private TextField ta_ValorInicial;
    @FXML private CheckBox cb_BIP;
    @FXML private Button bt_TesteImpressao;
    @FXML private Button bt_EnviarImpressora;
    @FXML private CheckBox cb_Tara;

    /**
     * Métodos associados à execução de eventos
     */
    
    /**
     * Método para carregar uma imagem BMP monocromática
     * 
     * @param event 
     */
    @FXML
    private void handleLogo(ActionEvent event) {
        // If the dialog is cancelled, getPath on the null result throws and the catch only prints
        // it, leaving the label empty and isLogoOk unchanged.
        try{
            utils.Log("btn Path Logo");
            lb_Logo.setText("");
            FileChooser filechooser = new FileChooser();
            filechooser.setTitle("Selecionar imagem BMP monocromática");
            filechooser.getExtensionFilters().add(new ExtensionFilter("BMP files","*.bmp"));
            String sPath = filechooser.showOpenDialog(null).getPath();
            // Cleared before the checks so that a rejected file keeps the logo marked as invalid.
            isLogoOk = false;
            
            // verifica imagem
            if(isMonocromatica(sPath)){
                // The size check runs only after the colour check passes; each failure shows its
                // own message and returns focus to the button.
                if(isTamanhoOk(sPath,limImagemX,limImagemY)){

                    lb_Logo.setText(sPath);
                    isLogoOk = true;
                }else{
                    utils.MensagemTela(AlertType.ERROR,"Tamanho - Imagem","Imagem inválida! Verifique o tamanho da imagem.");
                    bt_Logo.requestFocus();
                }
            }else{
                utils.MensagemTela(AlertType.ERROR,"Tipo - Imagem","Imagem inválida! A imagem não é monocromática!");
                bt_Logo.requestFocus();
            }                    
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @FXML
    private void handleNumComanda(ActionEvent event) {
        AtualizarNumeroComandaTela();
    }

    @FXML
    private void handleValorInicial(ActionEvent event) {
        AtualizarValorInicial();
    }

    @FXML
    private void handleTesteImpressao(ActionEvent event) {
        try{
            utils.Log("btn Teste impressão");
            if(utils.VerificarComunicacao()){
                // Salvar runs first so invalid fields stop the test. The bytes sent set sample
                // values for the printer variables and then call 00000.BAS, the program that
                // MontarArquivo's output downloads.
                if(Salvar()){
                    // enviar dados
                    utils.EnviarDadosImpressora(ComandoTesteImpressao(),0);
                    lb_ConfigLayoutComanda.setText("Teste de impressão enviado com sucesso!");
                }else{
                    lb_ConfigLayoutComanda.setText("Erro ao enviar teste de impressão!");
                }
            }else{
               utils.MensagemTela(AlertType.ERROR,"Erro de conexão!","Verifique a conexão com a impressora!");
            }
            
       }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @FXML
    private void handleSobre(ActionEvent event) {
        try{
            utils.Log("btn Sobre");
            utils.MensagemTela(AlertType.INFORMATION,"Características imagem","Formato      : BMP Monocromático (2 cores somente) \nDimensional: 590 x 157px - 200DPI");
       }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @FXML
    private void handleEnviarImpressora(ActionEvent event) {
        try{
            utils.Log("btn Enviar impressora");
            if(utils.VerificarComunicacao()){
                // If Salvar fails nothing is sent. MontarArquivo may already have sent logo,
                // counter and beep commands before bErro is checked, and only the layout text is
                // held back.
                if(Salvar()){
                    byte[] arquivo = MontarArquivo();
                    if(!bErro){
                        if(!utils.EnviarDadosImpressora(arquivo,0)){
                            utils.MensagemTela(AlertType.ERROR,"Erro - Arquivo","Erro ao enviar dados para a impressora.");
                        }else{
                            lb_ConfigLayoutComanda.setText("Dados enviados com sucesso!");
                            utils.MensagemTela(AlertType.INFORMATION,"Enviar/Salvar dados.", "Dados enviados/salvos com sucesso!");
                        }
                    }
                }
            }else{
               utils.MensagemTela(AlertType.ERROR,"Erro de conexão!","Verifique a conexão com a impressora!");
            }
       }catch(Exception e){
            e.printStackTrace();
        }
    }

     /**
     * Métodos privados e auxiliares para execução de determinados eventos
     */ 

    /**
     * Setar visbilidade label e checkbox estado comanda
     */
    private void AtualizarNumeroComandaTela(){

        try{

            // checkbox comanda
            if(cb_NumeroComanda.isSelected()){  
                // Turning the order number on also ticks the reset box, so the start value field
                // becomes visible through AtualizarValorInicial.
                cb_ZerarComanda.setVisible(true);
                ta_ValorInicial.setVisible(true);
                // set selected
                cb_ZerarComanda.setSelected(true);
                
            }else{
                cb_ZerarComanda.setVisible(false);
                ta_ValorInicial.setVisible(false);
            }

            AtualizarValorInicial();
        
        }catch(Exception e){
            e.printStackTrace();
        }
    } // end AtualizarNumeroComandaTela

    /**
     * Setar textfield do número da comanda;
     * Habilitar e desabilitar.
     */
    private void AtualizarValorInicial(){

        try{

            // The start value field shows only when both the order number and the reset option are
            // on.
            if(cb_ZerarComanda.isSelected() && cb_NumeroComanda.isSelected()){            
                ta_ValorInicial.setVisible(true);
            }else{
                ta_ValorInicial.setVisible(false);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    } // end AtualizarValorInicial

    /**
     * Verificar tamanho aceitável da imagem
     * 
     * @param sPath
     * @param x
     * @param y
     * @return true se tamanho aceitável
     */
   private boolean isTamanhoOk(String sPath,int x,int y){

      try {
        // ImageIO.read returns null for a format it cannot read, so getWidth throws and the method
        // returns false.
        BufferedImage image = ImageIO.read(new File(sPath));
        
        if(image.getWidth()> x || image.getHeight() > y){
            return false;
        }
        
        return true;
      }catch (Exception e) {
          e.printStackTrace();
      }

      return false;
   } // end isTamanhoOk

    /**
     * Verificar imagem BMP Monocromática
     * 
     * @param sPath
     * @return true se imagem monocromática
     */
    private static boolean isMonocromatica(String sPath){ 

       try {
         BufferedImage image = ImageIO.read(new File(sPath));

         // Every pixel is visited, column by column; the first failing pixel ends the scan.
         for (int i = 0; i < image.getWidth(); i++ ) {
             for (int j = 0; j < image.getHeight(); j++ ) {

                 int pixel = image.getRGB(i, j);

                 // The colour channels are extracted from the packed ARGB int; alpha is ignored.
                 int red = (pixel >> 16) & 0xff;
                 int green = (pixel >> 8) & 0xff;
                 int blue = (pixel) & 0xff;

                 // A pixel passes only when it is pure black or pure white. For example,
                 // 0xFF808080 has equal channels of 128 and fails the second test; 0xFFFFFFFF
                 // gives 255 three times and passes.
                 if(red != green || red != blue || blue != green){
                     return false;
                 }

                 if(red != 0 && red != 255){
                     return false;
                 }
             }
         }
         return true;
       } catch (Exception e) {
           e.printStackTrace();
       }

       return false;
   } // end isMonocromatica

    /**
     * Parâmetros para teste de impressão 
     * 
     * @return byte[] comando
     */
    private byte[]ComandoTesteImpressao(){
        
        String sComando ="";
        //carregar valores do objeto configuração
        Configuracao.carregar();
        
        // Sample values for the variables that the layout text prints: TP$ for the total, UP$ for
        // price per kg, TA$ for tare and NW$ for net weight.
        sComando += "TP$=\"2525,90\"\r\n";
        sComando += "UP$=\"9999,99\"\r\n";
        sComando += "TA$=\"44,44\"\r\n";
        sComando += "NW$=\"888,88\"\r\n";

        int iIndice = combo_CodBarras.getSelectionModel().getSelectedIndex();
        // Combo indices 1 and 2 are the weight barcode models and use NWBC$; 3 and 4 are the total
        // price models and use TPBC$. Index 0 adds neither.
        if(iIndice == 1 || iIndice == 2){
            sComando += "NWBC$=\"000800\"\r\n";
        }
        if(iIndice == 3 || iIndice == 4){
            sComando += "TPBC$=\"002590\"\r\n";
        }
        
        // Runs the program that MontarArquivo downloads under this name.
        sComando += "00000.BAS\r\n";
        
        return sComando.getBytes();
        
    }

    /**
     * Salvar dados de configuração
     * 
     * @return true se salvo
     */
    private boolean Salvar(){
        
        // The checks short-circuit, so the barcode check and its messages run only after both text
        // fields pass ValidarTexto. Nothing is stored unless all three checks pass.
        if((utils.ValidarTexto("Mensagem",ta_Mensagem.getText().trim(),2,35) &&
                    utils.ValidarTexto("Lista de itens",ta_ListaItens.getText().trim(),15,20)) && FlagAndComboBoxCodigoBarras()){

                Configuracao.setTextoMensagem(ta_Mensagem.getText().trim());
                Configuracao.setListaItensMensagem(ta_ListaItens.getText().trim());
                Configuracao.setLogo(cb_Logo.isSelected());
                // The logo path is taken from the label, which handleLogo clears on each new pick
                // and refills only for an accepted image.
                Configuracao.setPathLogo(lb_Logo.getText());
                Configuracao.setMensagem(cb_Mensagem.isSelected());
                Configuracao.setNumeroComanda(cb_NumeroComanda.isSelected());
                Configuracao.setPesoLiquido(cb_PesoLiquido.isSelected());
                Configuracao.setRSKg(cb_RSKg.isSelected());
                Configuracao.setCodBarras(cb_CodBarras.isSelected());
                Configuracao.setCodBarrasComboBox(combo_CodBarras.getSelectionModel().getSelectedIndex());
                Configuracao.setCodBarrasCodigo(ta_CodBarras.getText().trim());
                Configuracao.setValorTotal(cb_ValorTotal.isSelected());
                Configuracao.setListaItens(cb_ListaItens.isSelected());
                Configuracao.setZERAR(cb_ZerarComanda.isSelected());
                Configuracao.setFlag(ta_Flag.getText().trim());
                Configuracao.setValorInicial(ta_ValorInicial.getText().trim());
                Configuracao.setBIP(cb_BIP.isSelected());
                Configuracao.setTara(cb_Tara.isSelected());
                // The Configuracao setters only change its values; salvar is what persists them,
                // so it must come last.
                Configuracao.salvar();
                
                return true;
            }

       return false;
    
    }

    /**
     * Conteúdo do arquivo de layout
     * 
     * @return byte[] arquivo
     */
    private byte[] MontarArquivo(){

        String sFile ="";
        int iAux = 0;
        // Reset here so an error left from an earlier build does not block this one.
        bErro = false;
        //carregar valores do objeto configuração
        Configuracao.carregar();
        // The y cursor starts at 10 and each block below adds its height. For example, logo 192,
        // message 88, info row 85 and total 100 give a final y of 375.
        yStartPositions = 10;
        sFile += "DOWNLOAD F,\"00000.BAS\"\r\n";
        // TAMANHO$ stays a placeholder until the end, when Tamanho fills it from the final y.
        sFile += "SIZE 76 mm, TAMANHO$ mm\r\n";
        sFile += "SET RIBBON OFF\r\n";
        sFile += "DIRECTION 0,0\r\n";
        sFile += "REFERENCE 0,0\r\n";
        sFile += "OFFSET 0 mm\r\n";
        sFile += "SET PEEL OFF\r\n";
        sFile += "SET CUTTER OFF\r\n";
        sFile += "SET TEAR ON\r\n";
        sFile += "CLS\r\n";
        sFile += "CODEPAGE 1252\r\n";
        
        String sPath = lb_Logo.getText();
        // comando imagem
        if(Configuracao.isLogo()){
            if(isLogoOk){
                bErro = false;
                try{
                    if(!sPath.isEmpty()){
                        // The BMP file is sent unchanged, right away, as its own command, separate
                        // from the returned layout text.
                        byte[] bImagem = Files.readAllBytes(Paths.get(sPath));

                        // The header gives the exact byte count of the file, and the raw BMP bytes
                        // follow right after the comma. PUTBMP below refers to the same name,
                        // "ALTANIA.BMP".
                        String sComando = "DOWNLOAD F,\"ALTANIA.BMP\","+bImagem.length+",";
                        byte[] bComando = sComando.getBytes();
                        ByteArrayOutputStream comando = new ByteArrayOutputStream();
                        comando.write(bComando);
                        comando.write(bImagem);
                        byte[] cmdOut = comando.toByteArray();
                        //enviar dados
                        if(!utils.EnviarDadosImpressora(cmdOut,0)){
                            utils.MensagemTela(AlertType.ERROR,"Imagem Logo.","Erro ao enviar imagem para a impressora!");
                            bErro = true;
                        }
                    }else{
                        utils.MensagemTela(AlertType.ERROR,"Imagem Logo.","Selecione uma imagem!");
                        bErro = true;
                    }
                } catch (Exception e){
                    bErro = true;
                    utils.MensagemTela(AlertType.ERROR,"Imagem Logo.", e.toString());
                }
            }else{
                bErro = true;
                utils.MensagemTela(AlertType.ERROR,"Imagem Logo.","A imagem não foi carregada corretamente!");
            }
            //plotar imagem
            if(!bErro){
                try{
                   // The image is read again only to get its width. For example, width 400 gives x
                   // = (608 - 400) / 2 = 104. If reading fails, the trace is printed and the
                   // layout is built without PUTBMP.
                   BufferedImage image = ImageIO.read(new File(sPath));
                   int Largura = image.getWidth();

                   int iPosicaoImagemX = (larguraTotal - Largura)/2;
                   sFile+="PUTBMP " + iPosicaoImagemX + "," + yStartPositions + ",\"ALTANIA.BMP\"\r\n";
                   yStartPositions += 192; // incremento eixo y

                }catch (Exception e) {
                   e.printStackTrace();
                }
            }
        }
        // comadno mensagem
        if(Configuracao.isMensagem()){
            // The array is pre-filled with empty strings, so a one-line message still prints an
            // empty second TEXT line. Each line goes into the next slot in order.
            String[] sX = new String[2]; // até duas linhas de mensagem
            sX[1]=""; // valor zerado
            sX[0]="";
            String sMsg = ta_Mensagem.getText().trim(); // retirar espaços nas extremedidades
            String[] lines = sMsg.split("\\n");

            for(String line : lines){
                if(line.length() > 0){
                    sX[iAux] = line;
                }else{
                    sX[iAux] ="";
                }
                iAux++;
            }

            sFile += "TEXT 23,"+yStartPositions+",\"3\",0,1,1,"+AtualizarMensagem(sX[0])+"\r\n";

            // The two message lines use 34 and then 54 units, so the message block adds 88 to y.
            yStartPositions += 34; // incremento eixo y

            //segunda linha da mensagem
            sFile += "TEXT 23,"+yStartPositions+",\"3\",0,1,1,"+AtualizarMensagem(sX[1])+"\r\n";

            yStartPositions += 54; // incremento eixo y

        }

        boolean bLinha = false;
        String sComando = "";
        // The info row starts at x 15. With every item on, the labels land at 15, 157, 289 and
        // 469.
        xStartPositions = 15;

        // comando comanda
        if(Configuracao.isNumeroComanda()){
            sFile+="TEXT "+xStartPositions+","+yStartPositions+",\"3\",0,1,1,\"COMANDA:\"\r\n";

            if(Configuracao.isZERAR()){
                String sValorInicial = ta_ValorInicial.getText();

                // The start value must be numeric and between 1 and 99999. For example, 0 or
                // 100000 set bErro and show a range error, and then sComando stays empty.
                if(utils.isNumeric("Valor inicial", sValorInicial)){
                    int iValorInicial = Integer.parseInt(sValorInicial);
                     if(iValorInicial >= 1 && iValorInicial<=99999){
                        // The counter is placed under the COMANDA label, 31 units lower, and
                        // starts from the typed value.
                        sComando = "USER COUNTER "+iPosicaoContadorX+","+(yStartPositions+31)+",\"3\","+sValorInicial+"\r\n";
                     }else{
                        bErro = true;
                        utils.MensagemTela(AlertType.ERROR,"Valor inicial","Valor fora do range (00001 - 99999)");
                     }

                }else{
                    bErro = true; // não executar outros comandos
                }
            }else{
               sComando = "USER COUNTER "+iPosicaoContadorX+","+(yStartPositions+31)+",\"3\"\r\n";

            }

            bLinha = true;
            xStartPositions += 142; // incremento eixo x

        }else{
            // With the order number off, the counter is still defined, using font 0 and the value
            // 00001.
            sComando = "USER COUNTER "+iPosicaoContadorX+","+(yStartPositions+31)+",\"0\",00001\r\n";
        }

        //Zerar contador
        if(!utils.EnviarDadosImpressora(sComando.getBytes(),0)){
            utils.MensagemTela(AlertType.ERROR,"Comando zerar contador.","Erro ao enviar comando para a impressora!");
            cb_ZerarComanda.requestFocus();
            bErro = true;
        }

        // beep
        if(Configuracao.isBIP()){
            sComando = "USER BEEP 1\r\n";
        }else{
            sComando = "USER BEEP 0\r\n";
        }

        // confogurar BIP
        if(!utils.EnviarDadosImpressora(sComando.getBytes(),0)){
            utils.MensagemTela(AlertType.ERROR,"Comando BIP.","Erro ao enviar comando para a impressora!");
            bErro = true;
        }

        // verificar tara
        if(Configuracao.isTara()){
            sFile += "TEXT "+xStartPositions+","+yStartPositions+",\"3\",0,1,1,"+"\"Tara:\""+"\r\n";
            sFile += "TEXT "+xStartPositions+","+(yStartPositions+31)+",\"3\",0,1,1,"+"TA$+\"kg\""+"\r\n";

            bLinha = true;

            xStartPositions += 132; // incremento eixo x
        }

        // verificar peso lÍquido
        if(Configuracao.isPesoLiquido()){
            sFile +="TEXT "+xStartPositions+","+yStartPositions+",\"3\",0,1,1,"+"\"Peso Liq.:\""+"\r\n";
            sFile +="TEXT "+xStartPositions+","+(yStartPositions+31)+",\"3\",0,1,1,"+"NW$+\"kg\""+"\r\n";

            bLinha = true;

            xStartPositions+=180; // incremento eixo x
        }

         // verificar rs/kg
        if(Configuracao.isRSKg()){
            sFile += "TEXT "+xStartPositions+","+yStartPositions+",\"3\",0,1,1,"+"\"R$/kg:\""+"\r\n";
            sFile += "TEXT "+xStartPositions+","+(yStartPositions+31)+",\"3\",0,1,1,"+"UP$"+"\r\n";

            bLinha = true;
        }

        // se houve atualização nos eixo x
        if(bLinha) yStartPositions += 85; // incremento eixo y

        // Zerar contador
        if(Configuracao.isZERAR()){
            
                if(!bErro){
                    // nada por enquanto ...
                }
        }

        // The value total and the barcode share one band. Aux moves down through the total lines,
        // while Aux02 keeps the band's top for the barcode.
        yStartPositionsAux = yStartPositions;
        // valor total
        yStartPositionsAux02 = yStartPositions;
        if(Configuracao.isValorTotal()){

            sFile += "TEXT 365,"+yStartPositionsAux+",\"4\",0,1,1,"+"\"TOTAL R$:\""+"\r\n";
            yStartPositionsAux += 52; // incremento eixo y
            sFile += "TEXT 377,"+yStartPositionsAux+",\"4\",0,1,1,"+"TP$"+"\r\n";

            yStartPositionsAux += 48; // incremento eixo y
            
            // Two lines of 52 and 48 end the total block 100 below the band top.
            yStartPositions = yStartPositionsAux;

        }

        // verificar código de barras
        if(Configuracao.isCodBarras()){

            int iIndice = combo_CodBarras.getSelectionModel().getSelectedIndex();
            if(iIndice == 1 || iIndice == 2){
                // CodigoProduto gives the flag followed by the product code, and the printer
                // variable for the chosen model is added to it.
                sFile += "BARCODE 5,"+yStartPositionsAux02+",\"EAN13\",57,2,0,2,4,"+CodigoProduto()+"+NWBC$"+"\r\n";
            }
            if(iIndice == 3 || iIndice == 4){
                sFile += "BARCODE 5,"+yStartPositionsAux02+",\"EAN13\",57,2,0,2,4,"+CodigoProduto()+"+TPBC$"+"\r\n";
            }

            // Sets the same 100 unit height as the total block, so y is the same whether one or
            // both are on.
            yStartPositions = yStartPositionsAux02 + 52 + 48; // incremento eixo y

        }

        //lista de itens
        if(Configuracao.isListaItens()){
            // ListaDeItens leaves out the final line break, which is added here.
            sFile+= ListaDeItens(yStartPositions)+"\r\n";
        }

        // tamanho label
        sFile = sFile.replace("TAMANHO$",Tamanho(yStartPositions));
        sFile+= "PRINT 1,1\r\n";
        // Closes the program begun by the DOWNLOAD F,"00000.BAS" line at the top.
        sFile+= "EOP\r\n";
        
        return sFile.getBytes();
    }/// MontarArquivo

    private void TratarDadosCustom(){
        // tratar dados customizados
    }

    /**
     * Verificar ponto y
     * 
     * @param baseY
     * @return 
     */
    private String Tamanho(int baseY){
        
        //carregar valores do objeto configuração
        Configuracao.carregar();

        // The y position is divided by 8, using integer division, to give the millimetres written
        // into SIZE. For example, y 400 with a 3-line list gives 50 + 27 + 20 = 97; without the
        // list it gives 50 + 10 = 60.
        if(Configuracao.isListaItens()){
            return String.valueOf((baseY/8)+(utils.QuantasLinhas(ta_ListaItens.getText().trim()) * baseAltura ) + 20 );
        }else{
            return String.valueOf((baseY/8)+10);
        }
    }

     /** Número de linhas */
    private String[] Linhas(String sLinhas){
        
        String[] sX = null;
        
        // Returns null when QuantasLinhas reports zero lines.
        int iAux = utils.QuantasLinhas(sLinhas); 
    
        if(iAux > 0){
            
            // One slot more than the line count. For example, a count of 2 for "A\nB" gives an
            // array of 3, filled by the Scanner as A and B, with TOTAL in the last slot.
            sX = new String[(iAux+1)]; // reservado para TOTAL
            
            // limpar array
            for(int i=0; i< iAux; i++){
                sX[i]="";
            }

            iAux = 0;
            Scanner sc = new Scanner(sLinhas);
            
            while(sc.hasNextLine()){
                sX[iAux]=sc.nextLine();
                iAux++;
            }
            
           // TOTAL goes in the slot after the last line the Scanner read.
           sX[iAux]="TOTAL"; // Fixar o TOTAL em todos os casos
            
           sc.close();
        }
        
        return sX;
        
    }// end Linhas

    /**
     * Lista de itens na nota fiscal
     * 
     * @param baseY
     * @return 
     */
    private String ListaDeItens(int baseY){
        
        String sRet ="";
        // Item rows start 98 below the table top, and the header texts start 29 below it.
        int baseT = baseY +98;
        int baseDesc = baseY + 29;
        
        String sMsg = ta_ListaItens.getText().trim();
        
        // verificar se não há mensagem
        if(sMsg.isEmpty()) return "";
        
        String[] sX = Linhas(sMsg);
        int X = 0;
        int iQuant = (sX.length);
        
        // plot do cabeçalho
        for(int i=0; i<=iQuant; i++){
            X = baseX*i;
            sRet += "BAR 8,"+(baseY + X)+",576,3\r\n";
        }

        // Adds one more rule below the last row, at 300 + 72 + 216 = 588 in the same example.
        sRet += "BAR 8,"+ (baseY + baseX + X) +",576,3\r\n";
        // Vertical rules span all rows plus the header: 3 * 72 + 72 = 288 in the example.
        sRet += "BAR 8,"+baseY+",3,"+(iQuant*baseX + baseX)+"\r\n";
        sRet += "BAR 360,"+baseY+",3,"+(iQuant*baseX + baseX)+"\r\n";
        // The rule at x 472 is one row shorter, so the TOTAL row has no divider between Qtde. and
        // Valor.
        sRet += "BAR 472,"+baseY+",3,"+((iQuant-1)*baseX+baseX)+"\r\n";
        sRet += "BAR 584,"+baseY+",3,"+(iQuant*baseX+baseX)+"\r\n";

        sRet += "TEXT 34 ,"+baseDesc+",\"3\",0,1,1,"+"\"Descrição\""+"\r\n";
        sRet += "TEXT 382,"+baseDesc+",\"3\",0,1,1,"+"\"Qtde.\""+"\r\n";
        sRet += "TEXT 488,"+baseDesc+",\"3\",0,1,1,"+"\"Valor\""+"\r\n";

         for(int i=0; i< sX.length; i++){
            X = baseX*i;
            // Each entry, including TOTAL, is printed as quoted text in its own row. In the
            // example, the rows are at 398, 470 and 542.
            sRet+="TEXT 24,"+(baseT + X)+",\"3\",0,1,1,"+"\""+sX[i]+"\"";
            if(i<(sX.length-1)) sRet+="\r\n";
        }
        
        return sRet;
        
    }// end ListaDeItens

    /**
     * Methodo para inicializar o controller
     * 
     * @param location
     * @param resources 
     */
    public void initialize(URL location, ResourceBundle resources){
        
         // The combo must be filled before select is called with the stored index, or that index
         // would have no item to select.
         CarregarComboBoxCodBarras();
        //carregar valores do objeto configuração
        Configuracao.carregar();

        //atualizar campos na tela
        cb_Logo.setSelected(Configuracao.isLogo());
        lb_Logo.setText(Configuracao.getPathLogo());
        cb_Mensagem.setSelected(Configuracao.isMensagem());
        ta_Mensagem.setText(Configuracao.getTextoMensagem().trim());
        cb_NumeroComanda.setSelected(Configuracao.isNumeroComanda());
        cb_PesoLiquido.setSelected(Configuracao.isPesoLiquido());
        cb_RSKg.setSelected(Configuracao.isRSKg());
        cb_CodBarras.setSelected(Configuracao.isCodBarras());
        combo_CodBarras.getSelectionModel().select(Configuracao.getCodBarrasComboBox());
        ta_CodBarras.setText(Configuracao.getCodBarrasCodigo().trim());
        ta_Flag.setText(Configuracao.getFlag().trim());
        cb_ValorTotal.setSelected(Configuracao.isValorTotal());
        cb_ListaItens.setSelected(Configuracao.isListaItens());
        ta_ListaItens.setText(Configuracao.getListaItensMensagem().trim());
        ta_ValorInicial.setText(Configuracao.getValorInicial().trim());
        cb_BIP.setSelected(Configuracao.isBIP());
        cb_Tara.setSelected(Configuracao.isTara());
        lb_ConfigLayoutComanda.setText("");

        // Hidden first, then shown again by AtualizarNumeroComandaTela when the order number is
        // on. That call also forces the reset box selected, so the stored isZERAR is set after it.
        cb_ZerarComanda.setVisible(false);

        AtualizarNumeroComandaTela();
        cb_ZerarComanda.setSelected(Configuracao.isZERAR());
        AtualizarValorInicial();
    } // end initialize

    /**
     * Item order is meaningful. Index 0 is the placeholder, 1 and 3 use a 4-digit code, and 2 and
     * 4 use a 5-digit code. Indices 1 and 2 are weight models and 3 and 4 are total price models,
     * and every other method tests these indices.
     */
    private void CarregarComboBoxCodBarras(){

        combo_CodBarras.getItems().clear();
        combo_CodBarras.getItems().add("Selecionar ...");
        combo_CodBarras.getItems().add("4 Dígitos | Peso (FCCCCAAAAAAAD)");
        combo_CodBarras.getItems().add("5 Dígitos | Peso (FCCCCCAAAAAAD)");
        combo_CodBarras.getItems().add("4 Dígitos | Preço total (FCCCCAAAAAAAD)");
        combo_CodBarras.getItems().add("5 Dígitos | Preço total (FCCCCCAAAAAAD)");

    }

    // valída flag e codbarras
    private boolean FlagAndComboBoxCodigoBarras(){
        int iStatus = combo_CodBarras.getSelectionModel().getSelectedIndex();

        // With the barcode off, the model, flag and code are not checked at all.
        if(!cb_CodBarras.isSelected()){
            return true;
        }

        if(iStatus > 0){

            // Maps the model to its required code length: odd indices need 4 digits and even ones
            // need 5.
            switch(iStatus){
                case 1:
                    iStatus = 4;
                    break;
                case 2:
                    iStatus = 5;
                    break;
                case 3:
                    iStatus = 4;
                    break;
                case 4:
                    iStatus = 5;
                    break;
            }

            // Codes shorter than the model's length are rejected here; iStatus is also passed to
            // ValidarTexto as its upper limit.
            if(ta_CodBarras.getText().trim().length() < iStatus){
                utils.MensagemTela(AlertType.ERROR,"Erro no campo Código do produto.","Valor incorreto. Verifique a quantidade de dígitos.");
                ta_CodBarras.requestFocus();
            }else{
                if(utils.isNumeric("Flag",ta_Flag.getText().trim())){
                    // The flag must be numeric, and ValidarTexto is given 1 as both its lower and
                    // upper limit.
                    if(utils.ValidarTexto("Flag",ta_Flag.getText().trim(),1,1)){
                        if(utils.isNumeric("Código produto",ta_CodBarras.getText().trim())){
                            if(utils.ValidarTexto("Código produto",ta_CodBarras.getText().trim(),1,iStatus)){
                                return true;
                            }else{
                                ta_CodBarras.requestFocus();
                            }
                        }else{
                            ta_CodBarras.requestFocus();
                        }
                    }else{
                        ta_Flag.requestFocus();
                    }
                }else{
                    ta_Flag.requestFocus();
                }
            }
        }else{
            utils.MensagemTela(AlertType.ERROR,"Modelo - Código de barras","Selecione um modelo para o código de barras no respectivo combobox.");
            combo_CodBarras.requestFocus();
        }

        return false;
    }

    private String CodigoProduto(){
        String sRet = "";
        sRet += ta_Flag.getText().trim();
        sRet += ta_CodBarras.getText().trim();

        // A 4-digit code gets a 0 appended, so both models give six characters. For example, flag
        // 2 with code 1234 becomes "212340", and with code 12345 it becomes "212345".
        if(ta_CodBarras.getText().trim().length()==4) sRet+="0";

        return "\""+sRet+"\"";
    }

    // adicionar aspas ao texto
    private String AtualizarMensagem(String s){
        // Wraps the text in double quotes so it can be used as a string value in a TEXT command.
        return ("\""+s+"\"");
    } // end AtualizarMensagem

}
