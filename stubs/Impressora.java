/*
 * Impressora simulada: substitui o aparelho, que nao existe nesta maquina.
 * Uso: java stubs/Impressora.java PORTA ARQUIVO
 * Escuta em 127.0.0.1:PORTA, atende uma conexao apos a outra e acrescenta ao ARQUIVO cada byte
 * recebido. Quando um quadro recebido comeca com o prefixo de atualizacao de FW
 * (1F 1B 1F 00 00 01 F0) e nada mais chega por um instante, responde com os 4 ultimos bytes dele.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class Impressora {

    static final byte[] PREFIXO_FW = {0x1F, 0x1B, 0x1F, 0x00, 0x00, 0x01, (byte) 0xF0};

    public static void main(String[] args) throws Exception {
        try (ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
             FileOutputStream arquivo = new FileOutputStream(args[1], true)) {
            System.out.println("Impressora simulada em 127.0.0.1:" + args[0]);
            while (true) {
                try (Socket cliente = servidor.accept()) {
                    cliente.setSoTimeout(30);
                    InputStream entrada = cliente.getInputStream();
                    ByteArrayOutputStream quadro = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    while (true) {
                        try {
                            int n = entrada.read(buffer);
                            if (n < 0) break;
                            arquivo.write(buffer, 0, n);
                            quadro.write(buffer, 0, n);
                        } catch (SocketTimeoutException pausa) {
                            byte[] recebido = quadro.toByteArray();
                            quadro.reset();
                            if (recebido.length > PREFIXO_FW.length
                                    && Arrays.equals(recebido, 0, PREFIXO_FW.length, PREFIXO_FW, 0, PREFIXO_FW.length)) {
                                cliente.getOutputStream().write(recebido, recebido.length - 4, 4);
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Conexao encerrada: " + e);
                }
            }
        }
    }
}
