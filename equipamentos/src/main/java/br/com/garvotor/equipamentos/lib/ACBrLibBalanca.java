/*
 * Binds the native scale library through JNA, so each method here calls the exported function with
 * the same name. carregar loads the library and returns a proxy that implements this interface.
 * Weight results come back through DoubleByReference, which the native side writes into. Text
 * results come back in a caller-supplied byte buffer, with its length passed through
 * IntByReference. Every function returns an int status that callers have to check themselves.
 */
package br.com.garvotor.equipamentos.lib;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * Interface JNA que mapeia as funções exportadas pela DLL ACBrLibBalanca.
 * Carrega a DLL dinamicamente via JNA Native.load().
 */
public interface ACBrLibBalanca extends Library {

    /**
     * Takes either a full file path or a bare library name, which JNA then searches for on its
     * library path. If the library cannot be found or loaded, Native.load throws
     * UnsatisfiedLinkError instead of returning null.
     */
    static ACBrLibBalanca carregar(String caminhoLib) {
        return Native.load(caminhoLib, ACBrLibBalanca.class);
    }

    // === Ciclo de vida ===
    int BAL_Inicializar(String eArqConfig, String eChaveCrypt);
    int BAL_Finalizar();

    // === Controle da balança ===
    int BAL_Ativar();
    int BAL_Desativar();

    // === Peso ===
    int BAL_LePeso(int aMilissegTimeOut, DoubleByReference aPeso);
    /**
     * The byte[] is passed as native memory and copied back after the call, so the caller must
     * allocate it beforehand with enough room.
     */
    int BAL_LePesoStr(int aMilissegTimeOut, byte[] sResposta, IntByReference eTamanho);
    int BAL_SolicitarPeso();
    int BAL_UltimoPesoLido(DoubleByReference aPeso);
    int BAL_UltimoPesoLidoStr(byte[] sResposta, IntByReference eTamanho);
    int BAL_InterpretarRespostaPeso(String eResposta, DoubleByReference aPeso);
    int BAL_InterpretarRespostaPesoStr(String eResposta, byte[] sResposta, IntByReference eTamanho);

    // === Informações ===
    int BAL_Nome(byte[] sNome, IntByReference eTamanho);
    int BAL_Versao(byte[] sVersao, IntByReference eTamanho);
    int BAL_OpenSSLInfo(byte[] sInfo, IntByReference eTamanho);
    int BAL_UltimoRetorno(byte[] sMensagem, IntByReference eTamanho);

    // === Configuração ===
    int BAL_ConfigGravarValor(String eSessao, String eChave, String eValor);
    int BAL_ConfigLerValor(String eSessao, String eChave, byte[] sValor, IntByReference eTamanho);
    int BAL_ConfigGravar(String eArqConfig);
    int BAL_ConfigLer(String eArqConfig);
    int BAL_ConfigImportar(String eArqConfig);
    int BAL_ConfigExportar(byte[] sConfig, IntByReference eTamanho);
}
