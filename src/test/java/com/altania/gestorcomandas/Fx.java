/*
 * Shared base for the UI tests. Its @BeforeEach starts the JavaFX toolkit once per JVM and deletes
 * the configuration file, which is deleted again after each test. Tests touch nodes through noFx
 * and naFx, which run work on the FX thread and wait for it. Modal dialogs are handled by
 * dialogoDe and fecharDialogo: the action runs without being awaited while the test thread polls
 * for the dialog and confirms it.
 */
package com.altania.gestorcomandas;

import static org.junit.jupiter.api.Assertions.fail;

import com.altania.gestorcomandas.utilidades.Configuracao;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base dos testes: toolkit JavaFX, thread FX, diálogos de MensagemTela; cada teste começa e
 * termina sem ./config.properties.
 */
abstract class Fx {

    @BeforeEach
    void iniciarFx() throws Exception {
        // Platform.startup throws IllegalStateException on a second call, which the catch absorbs
        // for every later test.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException jaIniciado) {
            // o toolkit só inicia uma vez por JVM
        }
        // Keeps the FX runtime alive after the last window closes, so closing a dialog does not
        // stop later runLater calls.
        Platform.setImplicitExit(false);
        // The same cleanup as after each test, so a file left by an interrupted run does not leak
        // into this one.
        apagarConfiguracao();
    }

    @AfterEach
    void apagarConfiguracao() throws Exception {
        Files.deleteIfExists(Path.of(Configuracao.PATH));
    }

    /** Inicia outra JVM desta (saída padrão descartada, erros no log do teste). */
    static Process java(String... argumentos) throws Exception {
        // Uses the java launcher of the running JVM.
        List<String> comando = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        comando.addAll(List.of(argumentos));
        return new ProcessBuilder(comando).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    static <T> T noFx(Callable<T> acao) throws Exception {
        FutureTask<T> tarefa = new FutureTask<>(acao);
        Platform.runLater(tarefa);
        // get rethrows a failure of the action wrapped in ExecutionException, and gives up with
        // TimeoutException after 30 seconds.
        return tarefa.get(30, TimeUnit.SECONDS);
    }

    static void naFx(Runnable acao) throws Exception {
        noFx(Executors.callable(acao));
    }

    /** Executa a ação no thread FX, fecha com OK o diálogo que ela abre e o devolve. */
    static DialogPane dialogoDe(Runnable acao) throws Exception {
        // The action is not awaited before the dialog is closed: a modal dialog blocks the action
        // until OK is fired, so waiting first would hang until the timeout.
        CompletableFuture<Void> fim = CompletableFuture.runAsync(acao, Platform::runLater);
        DialogPane dialogo = fecharDialogo();
        fim.get(30, TimeUnit.SECONDS);
        return dialogo;
    }

    static FXMLLoader carregar(String fxml) throws Exception {
        return noFx(() -> {
            FXMLLoader loader = new FXMLLoader(Fx.class.getResource("/fxml/" + fxml));
            loader.load();
            return loader;
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T no(FXMLLoader loader, String id) {
        // Returns null when no node has that id; the cast is unchecked, so a wrong type only fails
        // where the caller uses the node.
        return (T) ((Parent) loader.getRoot()).lookup("#" + id);
    }

    static DialogPane fecharDialogo() throws Exception {
        // Polls up to 300 times, 50 ms apart (about 15 seconds), for a window whose scene root is
        // a DialogPane.
        for (int i = 0; i < 300; i++) {
            DialogPane painel = noFx(() -> {
                for (Window janela : Window.getWindows()) {
                    // The scan runs on the FX thread, where windows are read and OK is fired; the
                    // first dialog found is confirmed and returned.
                    if (janela.getScene() != null && janela.getScene().getRoot() instanceof DialogPane) {
                        DialogPane aberto = (DialogPane) janela.getScene().getRoot();
                        ((Button) aberto.lookupButton(ButtonType.OK)).fire();
                        return aberto;
                    }
                }
                return null;
            });
            if (painel != null) return painel;
            Thread.sleep(50);
        }
        // fail always throws, and its generic return type lets it end the method as a return.
        return fail("nenhum diálogo apareceu");
    }
}
