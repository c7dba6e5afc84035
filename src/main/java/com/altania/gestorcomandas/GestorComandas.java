/*
 * Starts the JavaFX application: start loads the main window layout from
 * /fxml/gestorComandas.fxml, puts it in a scene on the primary stage and shows it, and main only
 * calls launch.
 */
package com.altania.gestorcomandas;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class GestorComandas extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("/fxml/gestorComandas.fxml"));
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
