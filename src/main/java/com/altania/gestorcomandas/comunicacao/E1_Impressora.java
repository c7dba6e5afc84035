package com.altania.gestorcomandas.comunicacao;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public interface E1_Impressora extends Library {

    //Carregando a DLL
    E1_Impressora INSTANCE = Native.load(
            "E1_Impressora01.dll", E1_Impressora.class);

    //Função responsavel por abrir a conexao com a impressora
    int AbreConexaoImpressora(int tipo, String impressora, String parametro, int baudRateOuPorta);

    //Função responsavel por fechar a conexao com a impressora
    int FechaConexaoImpressora();

    int DirectIO(byte[] bytes, int iSize, byte[] resposta, IntByReference tamanhoResposta);

}
