/*
 * Supplies the fixed version text that the main window shows after a "v".
 */
package com.altania.gestorcomandas;

public class Versao {
    private static final String VERSAO = "2.0.1";
    
    public static String getAtual(){
        return VERSAO;
    }
}
