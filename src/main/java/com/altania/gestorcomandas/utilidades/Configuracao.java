/*
 * Keeps the program's settings as static JavaFX properties and saves them to an encrypted
 * properties file. salvar copies each property into a Properties object as text and passes it to
 * salvarProps. salvarProps writes that object through an AES cipher and a Base64 encoder into
 * config.properties. carregar reverses the chain and feeds each value back through the setters.
 * The properties are shared static state, so controls bound to them see changes made by carregar
 * or ValoresIniciais. If loading throws, ValoresIniciais supplies the defaults.
 */
package com.altania.gestorcomandas.utilidades;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Configuracao {
    
    /**
     * A relative path resolves against the process working directory, so the file read and written
     * depends on where the program is started.
     */
    public static final String PATH = "./config.properties";
    public static final File ARQUIVOCONFIG = new File(PATH);
    
    //CIFRANDO -------------------------------------------------------
    //-- Cria a chave de criptografia
    private static final byte[] KEY;
    /**
     * Built once in the static block and shared by salvarProps and carregar; both must use the
     * same key, otherwise a file written earlier no longer decrypts and carregar falls back to the
     * defaults.
     */
    private static final SecretKey SECRETKEY;
    static {
        KEY = new byte[]{
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00};
        // SecretKeySpec with "AES" takes the 16-byte array as an AES-128 key.
        SECRETKEY = new SecretKeySpec( KEY, "AES" );
    }
    //-----------------------------------------------------------------
    
    Utilidades utils = new Utilidades();
        
    /**
     * Each setting below follows the same pattern: a private static property, static get/set
     * methods, and an accessor that returns the property itself so controls can bind to it. Until
     * carregar or ValoresIniciais runs, boolean properties hold false, integer ones 0 and string
     * ones null.
     */
    private static final BooleanProperty USB = new SimpleBooleanProperty();
        public static boolean isUSB() {return USB.get();}
        public static void setUSB(boolean valor) {USB.set(valor);}
        public static BooleanProperty usbProperty() {return USB;}
        
    private static final BooleanProperty SERIAL = new SimpleBooleanProperty();
        public static boolean isSerial() {return SERIAL.get();}
        public static void setSerial(boolean valor) {SERIAL.set(valor);}
        public static BooleanProperty serialProperty() {return SERIAL;}
        
    private static final BooleanProperty TCP_IP = new SimpleBooleanProperty();
        public static boolean isTCPIP() {return TCP_IP.get();}
        public static void setTCPIP(boolean valor) {TCP_IP.set(valor);}
        public static BooleanProperty tcpipProperty() {return TCP_IP;}
        
    private static final BooleanProperty ZERAR_CONTADOR = new SimpleBooleanProperty();
        public static boolean isZERAR() {return ZERAR_CONTADOR.get();}
        public static void setZERAR(boolean valor) {ZERAR_CONTADOR.set(valor);}
        public static BooleanProperty zerarProperty() {return ZERAR_CONTADOR;}
        
    private static final IntegerProperty SERIAL_COMBOBOX = new SimpleIntegerProperty();
        public static int getSerialComboBox() {return SERIAL_COMBOBOX.get();}
        public static void setSerialComboBox(int value) {SERIAL_COMBOBOX.set(value);}
        public static IntegerProperty serialcomboboxProperty() {return SERIAL_COMBOBOX;}
        
    private static final StringProperty IP = new SimpleStringProperty();
        public static String getIP() {return IP.get();}
        public static void setIP(String value) {IP.set(value);}
        public static StringProperty ipProperty() {return IP;}
        
    private static final IntegerProperty PORTA = new SimpleIntegerProperty();
        public static int getPorta() {return PORTA.get();}
        public static void setPorta(int value) {PORTA.set(value);}
        public static IntegerProperty portaProperty() {return PORTA;}
        
    private static final BooleanProperty LOGO = new SimpleBooleanProperty();
        public static boolean isLogo() {return LOGO.get();}
        public static void setLogo(boolean value) {LOGO.set(value);}
        public static BooleanProperty logoProperty() {return LOGO;}
        
    private static final StringProperty PATH_LOGO = new SimpleStringProperty();
        public static String getPathLogo() {return PATH_LOGO.get();}
        public static void setPathLogo(String value) {PATH_LOGO.set(value);}
        public static StringProperty pathlogoProperty() {return PATH_LOGO;}
        
    private static final BooleanProperty MENSAGEM = new SimpleBooleanProperty();
        public static boolean isMensagem() {return MENSAGEM.get();}
        public static void setMensagem(boolean value) {MENSAGEM.set(value);}
        public static BooleanProperty mensagemProperty() {return MENSAGEM;}
        
    private static final StringProperty TEXTO_MENSAGEM = new SimpleStringProperty();
        public static String getTextoMensagem() {return TEXTO_MENSAGEM.get();}
        public static void setTextoMensagem(String value) {TEXTO_MENSAGEM.set(value);}
        public static StringProperty textomensagemProperty() {return TEXTO_MENSAGEM;}
        
    private static final BooleanProperty NUM_COMANDA = new SimpleBooleanProperty();
        public static boolean isNumeroComanda() {return NUM_COMANDA.get();}
        public static void setNumeroComanda(boolean value) {NUM_COMANDA.set(value);}
        public static BooleanProperty numerocomandaProperty() {return NUM_COMANDA;}
        
    private static final BooleanProperty PESO_LIQUIDO = new SimpleBooleanProperty();
        public static boolean isPesoLiquido() {return PESO_LIQUIDO.get();}
        public static void setPesoLiquido(boolean value) {PESO_LIQUIDO.set(value);}
        public static BooleanProperty pesoliquidoProperty() {return PESO_LIQUIDO;}
        
    private static final BooleanProperty RS_KG = new SimpleBooleanProperty();
        public static boolean isRSKg() {return RS_KG.get();}
        public static void setRSKg(boolean value) {RS_KG.set(value);}
        public static BooleanProperty rskgProperty() {return RS_KG;}
        
    private static final BooleanProperty COD_BARRAS = new SimpleBooleanProperty();
        public static boolean isCodBarras() {return COD_BARRAS.get();}
        public static void setCodBarras(boolean value) {COD_BARRAS.set(value);}
        public static BooleanProperty codbarrasProperty() {return COD_BARRAS;}
        
    private static final IntegerProperty COD_BARRAS_COMBOBOX = new SimpleIntegerProperty();
        public static int getCodBarrasComboBox() {return COD_BARRAS_COMBOBOX.get();}
        public static void setCodBarrasComboBox(int value) {COD_BARRAS_COMBOBOX.set(value);}
        public static IntegerProperty codbarrascomboboxProperty() {return COD_BARRAS_COMBOBOX;}
        
    private static final StringProperty COD_BARRAS_CODIGO = new SimpleStringProperty();
        public static String getCodBarrasCodigo() {return COD_BARRAS_CODIGO.get();}
        public static void setCodBarrasCodigo(String value) {COD_BARRAS_CODIGO.set(value);}
        public static StringProperty codbarrascodigoProperty() {return COD_BARRAS_CODIGO;}
        
    private static final BooleanProperty VALOR_TOTAL = new SimpleBooleanProperty();
        public static boolean isValorTotal() {return VALOR_TOTAL.get();}
        public static void setValorTotal(boolean value) {VALOR_TOTAL.set(value);}
        public static BooleanProperty valortotalProperty() {return VALOR_TOTAL;}
        
    private static final BooleanProperty LISTA_ITENS = new SimpleBooleanProperty();
        public static boolean isListaItens() {return LISTA_ITENS.get();}
        public static void setListaItens(boolean value) {LISTA_ITENS.set(value);}
        public static BooleanProperty listaitensProperty() {return LISTA_ITENS;}
        
    private static final StringProperty LISTA_ITENS_MENSAGEM = new SimpleStringProperty();
        public static String getListaItensMensagem() {return LISTA_ITENS_MENSAGEM.get();}
        public static void setListaItensMensagem(String value) {LISTA_ITENS_MENSAGEM.set(value);}
        public static StringProperty listaitensmensagemProperty() {return LISTA_ITENS_MENSAGEM;}
        
    private static final StringProperty STRING_PORTA_SERIAL = new SimpleStringProperty();
        public static String getStringPortaSerial() {return STRING_PORTA_SERIAL.get();}
        public static void setStringPortaSerial(String value) {STRING_PORTA_SERIAL.set(value);}
        public static StringProperty stringportaserialProperty() {return STRING_PORTA_SERIAL;}
        
    /**
     * Holds 0 until set; ValoresIniciais sets it to 9600.
     */
    private static final IntegerProperty BAUD_RATE_SERIAL = new SimpleIntegerProperty();
        public static int getBaudRate() {return BAUD_RATE_SERIAL.get();}
        public static void setBaudRate(int value) {BAUD_RATE_SERIAL.set(value);}
        public static IntegerProperty baudrateProperty() {return BAUD_RATE_SERIAL;}
        
    private static final StringProperty FLAG = new SimpleStringProperty();
        public static String getFlag() {return FLAG.get();}
        public static void setFlag(String value) {FLAG.set(value);}
        public static StringProperty flagProperty() {return FLAG;}
        
    private static final StringProperty VALOR_INICIAL = new SimpleStringProperty();
        public static String getValorInicial() {return VALOR_INICIAL.get();}
        public static void setValorInicial(String value) {VALOR_INICIAL.set(value);}
        public static StringProperty valorinicialProperty() {return VALOR_INICIAL;}
        
    private static final BooleanProperty BIP = new SimpleBooleanProperty();
        public static boolean isBIP() {return BIP.get();}
        public static void setBIP(boolean value) {BIP.set(value);}
        public static BooleanProperty bipProperty() {return BIP;}
        
    private static final BooleanProperty TARA = new SimpleBooleanProperty();
        public static boolean isTara() {return TARA.get();}
        public static void setTara(boolean value) {TARA.set(value);}
        public static BooleanProperty taraProperty() {return TARA;}
    
    private static final StringProperty VERSAO = new SimpleStringProperty();
    
    /**
     * Writes the given properties encrypted to ARQUIVOCONFIG and reports the outcome as a boolean
     * instead of throwing.
     */
    public static boolean salvarProps(Properties props) {
        
        try {
            // "AES" without a mode or padding takes the provider's defaults, and carregar asks for
            // the same transformation and provider so the bytes round-trip; naming a provider that
            // is absent throws, which the catch below handles.
            Cipher cipher = Cipher.getInstance("AES", "SunJCE");
            cipher.init(Cipher.ENCRYPT_MODE, SECRETKEY);
            // Data flows store text → CipherOutputStream (encrypt) → Base64 encoder → file.
            // FileOutputStream truncates any existing file. Closing through try-with-resources
            // makes the cipher emit its final padded block and the encoder its trailing padding;
            // without the close the file would be cut short and fail to load.
            try (OutputStream os = new CipherOutputStream(Base64.getEncoder().wrap(new FileOutputStream(ARQUIVOCONFIG)), cipher)) {
                // Even with an empty comment, store writes a comment line and a date line;
                // Properties.load skips both on reading.
                props.store(os, "");
            }
            // Reached only after the stream chain closed without an exception.
            return true;
        } catch (Exception ex) {
            // Any failure, whether the provider, the key or I/O, is logged at SEVERE and reported
            // as false; the caller decides whether to warn the user.
            Logger.getLogger(Configuracao.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        
    }
    
    /**
     * Takes a snapshot of the current settings and saves it; the key names used here must match
     * the ones read in carregar, since a renamed key on one side is silently ignored on load and
     * that setting keeps its in-memory value.
     */
    public static boolean salvar() {
        Properties props = new Properties();
        
        // Every value is stored as text; booleans become "true"/"false" and integers their decimal
        // form, which carregar parses back.
        props.setProperty("USB", String.valueOf(USB.get()) );
        props.setProperty("Serial", String.valueOf(SERIAL.get()) );
        props.setProperty("TCP_IP", String.valueOf(tcpipProperty().get()) );
        props.setProperty("ZERAR", String.valueOf(ZERAR_CONTADOR.get()) );
        props.setProperty("Serial_ComboBox", String.valueOf(SERIAL_COMBOBOX.get()) );
        // String.valueOf on a null string gives the text "null", so a never-set IP is stored as
        // IP=null and read back by carregar as the four-letter string, not as null.
        props.setProperty("IP", String.valueOf(IP.get()) );
        props.setProperty("Porta", String.valueOf(PORTA.get()) );
        props.setProperty("Logo", String.valueOf(logoProperty().get()) );
        props.setProperty("Path_Logo", String.valueOf(PATH_LOGO.get()) );
        props.setProperty("Mensagem", String.valueOf(mensagemProperty().get()) );
        props.setProperty("Texto_Mensagem", String.valueOf(TEXTO_MENSAGEM.get()) );
        props.setProperty("Num_Comanda", String.valueOf(numerocomandaProperty().get()) );
        props.setProperty("Peso_Liquido", String.valueOf(pesoliquidoProperty().get()) );
        props.setProperty("RS_KG", String.valueOf(rskgProperty().get()) );
        props.setProperty("Cod_Barras", String.valueOf(codbarrasProperty().get()) );
        props.setProperty("Cod_Barras_ComboBox", String.valueOf(COD_BARRAS_COMBOBOX.get()) );
        props.setProperty("Cod_Barras_Codigo", String.valueOf(COD_BARRAS_CODIGO.get()) );
        props.setProperty("Valor_Total", String.valueOf(valortotalProperty().get()) );
        props.setProperty("Lista_Itens", String.valueOf(listaitensProperty().get()) );
        props.setProperty("Lista_Itens_Mensagem", String.valueOf(LISTA_ITENS_MENSAGEM.get()) );
        props.setProperty("String_Porta_Serial", String.valueOf(STRING_PORTA_SERIAL.get()) );
        props.setProperty("Baud_Rate_Serial", String.valueOf(BAUD_RATE_SERIAL.get()) );
        props.setProperty("Flag", String.valueOf(FLAG.get()) );
        props.setProperty("Valor_Inicial", String.valueOf(VALOR_INICIAL.get()) );
        props.setProperty("BIP", String.valueOf(BIP.get()) );
        props.setProperty("Tara", String.valueOf(taraProperty().get()) );
        
        // A false result leaves the in-memory properties unchanged; only the file may be affected.
        return salvarProps(props);
        
    }
    
    /**
     * Loads the encrypted file into the static properties, or resets them to the defaults if any
     * step throws.
     */
    public static void carregar() {
        try {
            
            Properties props = new Properties();
            // Must mirror salvarProps exactly, with the same transformation, provider and key, or
            // decryption fails and the catch resets everything.
            Cipher cipher = Cipher.getInstance("AES", "SunJCE");
            cipher.init(Cipher.DECRYPT_MODE, SECRETKEY);
            // Reverse of the write chain: file → Base64 decoder → CipherInputStream (decrypt) →
            // Properties.load. A missing file throws here when the FileInputStream opens, which
            // leads straight to the defaults.
            try (InputStream is = new CipherInputStream( Base64.getDecoder().wrap(new FileInputStream(ARQUIVOCONFIG)), cipher)) {
                props.load(is);
            }
            // Each fallback passed to getProperty is the property's current value, so a key absent
            // from the file leaves that setting as it was instead of clearing it. parseBoolean
            // returns true only for "true" in any letter case; any other text, including "null",
            // becomes false.
            setUSB(Boolean.parseBoolean(props.getProperty("USB", String.valueOf(USB.get()))));
            setSerial(Boolean.parseBoolean(props.getProperty("Serial", String.valueOf(SERIAL.get()))));
            setTCPIP(Boolean.parseBoolean(props.getProperty("TCP_IP", String.valueOf(tcpipProperty().get()))));
            setZERAR(Boolean.parseBoolean(props.getProperty("ZERAR", String.valueOf(ZERAR_CONTADOR.get()))));
            // Integer.parseInt throws on text such as "" or "null". Settings already applied by
            // the earlier lines stay set, and the catch then runs ValoresIniciais, which
            // overwrites the ones it covers.
            setSerialComboBox(Integer.parseInt(props.getProperty("Serial_ComboBox", String.valueOf(SERIAL_COMBOBOX.get()))));
            // String settings are taken as stored, with no checks on format or length.
            setIP(props.getProperty("IP", IP.get()));
            setPorta(Integer.parseInt(props.getProperty("Porta", String.valueOf(PORTA.get()))));
            setLogo(Boolean.parseBoolean(props.getProperty("Logo", String.valueOf(logoProperty().get()))));
            setPathLogo(props.getProperty("Path_Logo", PATH_LOGO.get()));
            setMensagem(Boolean.parseBoolean(props.getProperty("Mensagem", String.valueOf(mensagemProperty().get()))));
            setTextoMensagem(props.getProperty("Texto_Mensagem", TEXTO_MENSAGEM.get()));
            setNumeroComanda(Boolean.parseBoolean(props.getProperty("Num_Comanda", String.valueOf(numerocomandaProperty().get()))));
            setPesoLiquido(Boolean.parseBoolean(props.getProperty("Peso_Liquido", String.valueOf(pesoliquidoProperty().get()))));
            setRSKg(Boolean.parseBoolean(props.getProperty("RS_KG", String.valueOf(rskgProperty().get()))));
            setCodBarras(Boolean.parseBoolean(props.getProperty("Cod_Barras", String.valueOf(codbarrasProperty().get()))));
            setCodBarrasComboBox(Integer.parseInt(props.getProperty("Cod_Barras_ComboBox", String.valueOf(COD_BARRAS_COMBOBOX.get()))));
            setCodBarrasCodigo(props.getProperty("Cod_Barras_Codigo", COD_BARRAS_CODIGO.get()));
            setValorTotal(Boolean.parseBoolean(props.getProperty("Valor_Total", String.valueOf(valortotalProperty().get()))));
            setListaItens(Boolean.parseBoolean(props.getProperty("Lista_Itens", String.valueOf(listaitensProperty().get()))));
            setListaItensMensagem(props.getProperty("Lista_Itens_Mensagem", LISTA_ITENS_MENSAGEM.get()));
            setStringPortaSerial(props.getProperty("String_Porta_Serial", STRING_PORTA_SERIAL.get()));
            // The baud rate goes through the same parseInt path, so a non-numeric stored value
            // here also sends the whole load to the defaults.
            setBaudRate(Integer.parseInt(props.getProperty("Baud_Rate_Serial", String.valueOf(BAUD_RATE_SERIAL.get()))));
            setFlag(props.getProperty("Flag", FLAG.get()));
            setValorInicial(props.getProperty("Valor_Inicial", VALOR_INICIAL.get()));
            setBIP(Boolean.parseBoolean(props.getProperty("BIP", String.valueOf(BIP.get()))));
            setTara(Boolean.parseBoolean(props.getProperty("Tara", String.valueOf(TARA.get()))));

        } catch (Exception ex) {
            // Covers every failure of the load: a missing file, content that does not decode or
            // decrypt, and a number that does not parse.
            Logger.getLogger(Configuracao.class.getName()).log(Level.SEVERE, null, ex);
            // ValoresIniciais does not set STRING_PORTA_SERIAL, so after a failed load that
            // setting keeps whatever it held, including a value applied by this method before the
            // exception.
            ValoresIniciais();
        }
    }
    
    /**
     * Puts the settings into their starting state in memory only; nothing is written until salvar
     * is called. USB is on while Serial and TCP_IP are off, and most display flags start as true.
     */
    public static void ValoresIniciais() {
        setUSB(true);
        setBIP(true);
        setSerial(false);
        setTCPIP(false);
        setZERAR(true);
        setSerialComboBox(0);
        setIP("");
        setPorta(0);
        // Alongside an empty IP and Porta 0, this gives the serial link a usable default speed
        // even though USB is the default connection.
        setBaudRate(9600);
        setLogo(true);
        setPathLogo("");
        setMensagem(true);
        setTextoMensagem("");
        setNumeroComanda(true);
        setPesoLiquido(true);
        setRSKg(true);
        setCodBarras(true);
        setCodBarrasComboBox(0);
        setCodBarrasCodigo("");
        setFlag("");
        setValorTotal(true);
        setListaItens(true);
        setListaItensMensagem("");
        // Kept as the five-character text "00001" rather than a number, so the leading zeros
        // survive salvar and carregar unchanged.
        setValorInicial("00001");
        setTara(true);
    }
}
