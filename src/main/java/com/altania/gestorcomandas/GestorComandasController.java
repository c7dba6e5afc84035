/*
 * Main window that swaps content views inside painelPrincipal. Each button handler logs the click,
 * loads an FXML file from the /fxml resources and replaces all children of the panel with the
 * loaded root, so only one view shows at a time. initialize shows the version from Versao and
 * opens the layout configuration view by default. Only IOException is caught: a failed load is
 * printed and the panel keeps its previous content, because setAll is never reached.
 */
package com.altania.gestorcomandas;

import com.altania.gestorcomandas.utilidades.Utilidades;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class GestorComandasController implements Initializable {
    
    /**
     * Root of the most recently loaded view; it is overwritten on each navigation.
     */
    AnchorPane yourNewView;
    FXMLLoader fxmlLoader;

    Utilidades utils = new Utilidades();
    
    @FXML
    private AnchorPane painelPrincipal;
    @FXML
    private Button bt_AtualizarFW;
    @FXML
    private Label label_Versao;

    
    @FXML
    private void handleTestarComunicacao(ActionEvent event){
        try {
            utils.Log("btn Testar comunicação");
            
            fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/testarComunicacao.fxml"));
            yourNewView = fxmlLoader.load();
            // setAll replaces the previous view instead of adding to it.
            painelPrincipal.getChildren().setAll(yourNewView);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    @FXML
    private void handleConfigLayout(ActionEvent event){
        try {
            utils.Log("btn Config layout comanda");
            
            fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/configLayout.fxml"));
            yourNewView = fxmlLoader.load();
            painelPrincipal.getChildren().setAll(yourNewView);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    @FXML
    private void handleAtualizarFW(ActionEvent event){
        try {
            utils.Log("btn Atualizar FW");
            
            fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/atualizarFW.fxml"));
            yourNewView = fxmlLoader.load();
            painelPrincipal.getChildren().setAll(yourNewView);
        } catch (IOException ex) {
            ex.printStackTrace();
        }         
    }
    
    @FXML
    private void handleConfigComunicacao(ActionEvent event){
        try {
            utils.Log("[LOG_COMANDAS] - btn Config Comunicacao");
            
            fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/configComunicacao.fxml"));
            yourNewView = fxmlLoader.load();
            painelPrincipal.getChildren().setAll(yourNewView);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    @FXML
    private void handleSair(ActionEvent event){
        utils.Log("btn Sair");
        // Ends the JVM at once with status 0.
        Runtime.getRuntime().exit(0);
   }
    

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        bt_AtualizarFW.setVisible(true);
        label_Versao.setText("v"+Versao.getAtual());
        
         try {
             // The layout configuration view is the screen shown at startup.
             fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/configLayout.fxml"));
             yourNewView = fxmlLoader.load();
             painelPrincipal.getChildren().setAll(yourNewView);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }  
}
