/*
 * Substituta da biblioteca nativa da impressora ("E1_Impressora01.dll"), que nenhum
 * repositorio fornece. Tem apenas as tres funcoes chamadas por comunicacao/E1_Impressora.java
 * e faz a E/S de verdade:
 *   tipo 1 (USB): nao ha impressora USB aqui; conecta por TCP ao host:porta da variavel E1_USB.
 *   tipo 2 (Serial): "COMn" abre /dev/ttyS(n-1) (outro nome e aberto como caminho), modo raw.
 *   tipo 3 (TCP/IP): conecta a conexao:parametro.
 * Compilada pelo build Maven em target/native/libE1_Impressora01.dll.so.
 */
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>

static int conexao = -1;
static int soquete = 0;

static int ConectarTCP(const char *host, const char *porta)
{
    struct addrinfo dicas, *lista, *a;
    int fd = -1;

    memset(&dicas, 0, sizeof(dicas));
    dicas.ai_family = AF_UNSPEC;
    dicas.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, porta, &dicas, &lista) != 0) return -1;
    for (a = lista; a != NULL; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(lista);
    return fd;
}

static speed_t Velocidade(int baud)
{
    switch (baud) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        default: return 0;
    }
}

static int AbrirSerial(const char *porta, int baud)
{
    char caminho[64];
    struct termios tio;
    speed_t velocidade = Velocidade(baud);
    int fd;

    if (velocidade == 0) return -1;
    if (strncmp(porta, "COM", 3) == 0 && atoi(porta + 3) > 0) {
        snprintf(caminho, sizeof(caminho), "/dev/ttyS%d", atoi(porta + 3) - 1);
        porta = caminho;
    }
    fd = open(porta, O_RDWR | O_NOCTTY);
    if (fd < 0) return -1;
    if (tcgetattr(fd, &tio) != 0) {
        close(fd);
        return -1;
    }
    cfmakeraw(&tio);
    cfsetispeed(&tio, velocidade);
    cfsetospeed(&tio, velocidade);
    if (tcsetattr(fd, TCSANOW, &tio) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

int AbreConexaoImpressora(int tipo, const char *modelo, const char *conexaoImpressora, int parametro)
{
    char porta[16];
    char host[256];
    const char *usb, *separador;

    (void)modelo;
    if (conexao >= 0) return -6;

    switch (tipo) {
        case 1:
            usb = getenv("E1_USB");
            if (usb == NULL || (separador = strrchr(usb, ':')) == NULL) return -2;
            if ((size_t)(separador - usb) >= sizeof(host)) return -2;
            memcpy(host, usb, separador - usb);
            host[separador - usb] = '\0';
            conexao = ConectarTCP(host, separador + 1);
            soquete = 1;
            break;
        case 2:
            conexao = AbrirSerial(conexaoImpressora, parametro);
            soquete = 0;
            break;
        case 3:
            snprintf(porta, sizeof(porta), "%d", parametro);
            conexao = ConectarTCP(conexaoImpressora, porta);
            soquete = 1;
            break;
        default:
            return -1;
    }
    return conexao >= 0 ? 0 : -3;
}

int FechaConexaoImpressora(void)
{
    if (conexao < 0) return -4;
    close(conexao);
    conexao = -1;
    return 0;
}

static long Milissegundos(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

int DirectIO(const unsigned char *dados, int tamanho, unsigned char *retorno, int *tamRetorno)
{
    int enviados = 0, recebidos = 0, n, espera;
    long limite;
    struct pollfd p;

    if (conexao < 0) return -4;
    while (enviados < tamanho) {
        n = soquete ? send(conexao, dados + enviados, tamanho - enviados, MSG_NOSIGNAL)
                    : write(conexao, dados + enviados, tamanho - enviados);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return -5;
        enviados += n;
    }
    if (tamRetorno == NULL || *tamRetorno <= 0) return 0;

    /* aguarda a resposta por cerca de 100 ms */
    limite = Milissegundos() + 100;
    p.fd = conexao;
    p.events = POLLIN;
    while (recebidos < *tamRetorno && (espera = (int)(limite - Milissegundos())) > 0) {
        if (poll(&p, 1, espera) <= 0) continue;
        n = read(conexao, retorno + recebidos, *tamRetorno - recebidos);
        if (n <= 0) break;
        recebidos += n;
    }
    if (recebidos == 0) return -81;
    *tamRetorno = recebidos;
    return 0;
}
