/*
 * STAND-IN da ACBrLibBalanca e da balança (não é a biblioteca real).
 *
 * Implementa só as funções BAL_* que o BalancaService chama. Guarda os valores
 * gravados por BAL_ConfigGravarValor; o valor [BAL] Porta nomeia um arquivo que
 * faz o papel da linha serial da balança: o peso (kg, em texto, "1.250" ou
 * "1,250") é lido dele. Códigos de retorno: 0 = OK, negativo = erro, com a
 * mensagem disponível em BAL_UltimoRetorno.
 *
 * Compilar: gcc -shared -fPIC -o libACBrBAL64.so acbrbal_stub.c
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CHAVES 64
#define TAM 256

static char sessoes[MAX_CHAVES][TAM];
static char chaves[MAX_CHAVES][TAM];
static char valores[MAX_CHAVES][TAM];
static int total_chaves = 0;
static int inicializada = 0;
static int ativa = 0;
static double ultimo_peso = 0.0;
static int tem_ultimo_peso = 0;
static char ultimo_retorno[1024] = "";

static int retorno(int codigo, const char *mensagem) {
    snprintf(ultimo_retorno, sizeof(ultimo_retorno), "%s", mensagem);
    return codigo;
}

static const char *config(const char *sessao, const char *chave) {
    for (int i = 0; i < total_chaves; i++) {
        if (strcmp(sessoes[i], sessao) == 0 && strcmp(chaves[i], chave) == 0) {
            return valores[i];
        }
    }
    return "";
}

/* Lê o peso do arquivo da porta; 0 = lido, negativo = erro com mensagem. */
static int ler_porta(double *peso) {
    char msg[1024];
    const char *porta = config("BAL", "Porta");
    FILE *f = fopen(porta, "r");
    if (f == NULL) {
        snprintf(msg, sizeof(msg), "Erro ao abrir a porta \"%s\": %s", porta, strerror(errno));
        return retorno(-10, msg);
    }
    char linha[TAM] = "";
    char *lida = fgets(linha, sizeof(linha), f);
    fclose(f);
    for (char *c = linha; *c; c++) {
        if (*c == ',') *c = '.';
    }
    char *fim = NULL;
    double valor = lida ? strtod(linha, &fim) : 0;
    if (lida == NULL || fim == linha) {
        snprintf(msg, sizeof(msg), "Resposta da balança inválida na porta \"%s\": \"%s\"", porta, linha);
        return retorno(-11, msg);
    }
    *peso = valor;
    ultimo_peso = valor;
    tem_ultimo_peso = 1;
    snprintf(msg, sizeof(msg), "%.3f", valor);
    return retorno(0, msg);
}

int BAL_Inicializar(const char *eArqConfig, const char *eChaveCrypt) {
    (void) eArqConfig;
    (void) eChaveCrypt;
    total_chaves = 0;
    ativa = 0;
    inicializada = 1;
    return retorno(0, "ACBrLibBalanca inicializada.");
}

int BAL_Finalizar(void) {
    inicializada = 0;
    ativa = 0;
    return retorno(0, "ACBrLibBalanca finalizada.");
}

int BAL_ConfigGravarValor(const char *eSessao, const char *eChave, const char *eValor) {
    if (!inicializada) return retorno(-1, "Biblioteca não inicializada.");
    for (int i = 0; i < total_chaves; i++) {
        if (strcmp(sessoes[i], eSessao) == 0 && strcmp(chaves[i], eChave) == 0) {
            snprintf(valores[i], TAM, "%s", eValor);
            return retorno(0, "");
        }
    }
    if (total_chaves == MAX_CHAVES) return retorno(-3, "Configurações demais.");
    snprintf(sessoes[total_chaves], TAM, "%s", eSessao);
    snprintf(chaves[total_chaves], TAM, "%s", eChave);
    snprintf(valores[total_chaves], TAM, "%s", eValor);
    total_chaves++;
    return retorno(0, "");
}

int BAL_Ativar(void) {
    char msg[1024];
    if (!inicializada) return retorno(-1, "Biblioteca não inicializada.");
    const char *porta = config("BAL", "Porta");
    FILE *f = fopen(porta, "r");
    if (f == NULL) {
        snprintf(msg, sizeof(msg), "Erro ao abrir a porta \"%s\": %s", porta, strerror(errno));
        return retorno(-10, msg);
    }
    fclose(f);
    ativa = 1;
    snprintf(msg, sizeof(msg), "Balança ativada na porta \"%s\".", porta);
    return retorno(0, msg);
}

int BAL_Desativar(void) {
    ativa = 0;
    return retorno(0, "Balança desativada.");
}

int BAL_LePeso(int aMilissegTimeOut, double *aPeso) {
    (void) aMilissegTimeOut;
    if (!ativa) return retorno(-4, "Balança não está ativa.");
    return ler_porta(aPeso);
}

int BAL_SolicitarPeso(void) {
    double peso;
    if (!ativa) return retorno(-4, "Balança não está ativa.");
    return ler_porta(&peso);
}

int BAL_UltimoPesoLido(double *aPeso) {
    if (!inicializada) return retorno(-1, "Biblioteca não inicializada.");
    if (!tem_ultimo_peso) return retorno(-5, "Nenhum peso lido ainda.");
    *aPeso = ultimo_peso;
    return retorno(0, "");
}

int BAL_UltimoRetorno(char *sMensagem, int *eTamanho) {
    int tamanho = (int) strlen(ultimo_retorno);
    int copiar = tamanho < *eTamanho ? tamanho : *eTamanho;
    memcpy(sMensagem, ultimo_retorno, copiar);
    *eTamanho = tamanho;
    return 0;
}
