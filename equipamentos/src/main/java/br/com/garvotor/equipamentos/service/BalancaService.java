package br.com.garvotor.equipamentos.service;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.lib.ACBrLibBalanca;
import br.com.garvotor.equipamentos.lib.ACBrLibException;
import br.com.garvotor.equipamentos.lib.WindowsLibLocator;
import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;

import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Serviço de integração com a balança - ACBrLibBalanca via JNA.
 *
 * Fluxo de uso:
 *   1. lerPeso()  -> ativa, lê via BAL_LePeso, desativa
 *   2. reinicializar() -> descarrega e recarrega a lib (use após mudar configs na UI)
 *   3. fechar()   -> finaliza e descarrega a lib
 */
@Service
public class BalancaService {

    private static final Logger log = LoggerFactory.getLogger(BalancaService.class);

    /** Valor retornado quando a leitura falha */
    private static final double PESO_ERRO = -10.0;

    /** Tamanho padrão do buffer para saída de strings da DLL */
    private static final int BUFFER_SIZE = 256;

    private final ConfiguracaoManager configuracaoManager;

    /** Instância singleton da DLL - carregada sob demanda */
    private volatile ACBrLibBalanca lib;

    /**
     * Set only after BAL_Inicializar and the config writes have run. The fast path in obterLib
     * needs both lib and this flag.
     */
    private volatile boolean inicializado = false;

    @Autowired
    public BalancaService(ConfiguracaoManager configuracaoManager) {
        this.configuracaoManager = configuracaoManager;
    }

    // =========================================================================
    // LEITURA DE PESO
    // =========================================================================

    /**
     * Ativa a balança, lê o peso e desativa.
     *
     * @return peso em kg, ou PESO_ERRO (-10) se houver falha
     */
    public synchronized double lerPeso() {
        // Every failure path returns PESO_ERRO (-10) instead of throwing, so callers must test the
        // value rather than catch.
        try {
            ACBrLibBalanca b = obterLib();
            if (b == null) {
                log.warn("ACBrLibBalanca não disponível.");
                return PESO_ERRO;
            }

            ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();

            log.info("Ativando comunicação com a balança (porta {}, modelo {})...", cfg.getPorta(), cfg.getModelo());
            // A negative code here throws, and the read and BAL_Desativar are skipped.
            checkResult(b, b.BAL_Ativar());

            DoubleByReference peso = new DoubleByReference();
            log.info("Lendo peso (timeout {} ms)...", cfg.getIntervalo());
            // The configured Intervalo is passed as the read timeout in milliseconds.
            int ret = b.BAL_LePeso(cfg.getIntervalo(), peso);

            // Desativa mesmo se LePeso retornou erro
            b.BAL_Desativar();

            // Checked only after BAL_Desativar, so a failed read still deactivates communication.
            // The result of BAL_Desativar itself is not inspected.
            checkResult(b, ret);

            log.info("Peso lido com sucesso: {} kg", peso.getValue());
            return peso.getValue();

        } catch (ACBrLibException e) {
            // This comes from checkResult, which has already logged the DLL message at error
            // level.
            log.warn("Erro ACBrLib ao ler peso (código {}): {}", e.getCodigoErro(), e.getMessage());
            return PESO_ERRO;
        } catch (Exception e) {
            log.error("Erro ao ler peso: {}", e.getMessage(), e);
            return PESO_ERRO;
        }
    }

    /**
     * Retorna o último peso lido sem ativar a balança novamente.
     *
     * @return peso em kg, ou PESO_ERRO (-10) se houver falha
     */
    public synchronized double ultimoPesoLido() {
        try {
            ACBrLibBalanca b = obterLib();
            if (b == null) {
                log.warn("ACBrLibBalanca não disponível.");
                return PESO_ERRO;
            }

            DoubleByReference peso = new DoubleByReference();
            // Does not call BAL_Ativar; it returns the value the DLL kept from its last reading.
            int ret = b.BAL_UltimoPesoLido(peso);

            // Unlike checkResult, any nonzero code counts as failure here.
            if (ret != 0) {
                log.warn("BAL_UltimoPesoLido retornou código de erro: {}. {}", ret, lerUltimoRetorno(b));
                return PESO_ERRO;
            }

            log.debug("Último peso lido: {}", peso.getValue());
            return peso.getValue();

        } catch (Exception e) {
            log.error("Erro ao obter último peso: {}", e.getMessage(), e);
            return PESO_ERRO;
        }
    }

    // =========================================================================
    // CONTROLE DE COMUNICAÇÃO
    // =========================================================================

    /**
     * Ativa a comunicação com a balança.
     */
    public synchronized boolean ativar() {
        try {
            ACBrLibBalanca b = obterLib();
            if (b == null) return false;

            ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
            log.info("Ativando balança (porta {}, modelo {})...", cfg.getPorta(), cfg.getModelo());

            int ret = b.BAL_Ativar();
            // Any nonzero code is treated as failure, including positive ones.
            if (ret != 0) {
                log.warn("BAL_Ativar retornou código {}: {}", ret, lerUltimoRetorno(b));
                return false;
            }

            log.info("Balança ativada com sucesso.");
            return true;

        } catch (Exception e) {
            log.error("Erro ao ativar balança: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Desativa a comunicação com a balança.
     */
    public synchronized void desativar() {
        // Does not load the DLL just to deactivate it.
        if (lib == null) return;
        try {
            lib.BAL_Desativar();
        } catch (Exception e) {
            log.warn("Erro ao desativar balança: {}", e.getMessage());
        }
    }

    /**
     * Envia o comando SolicitarPeso para a balança.
     */
    public synchronized void solicitarPeso() {
        try {
            ACBrLibBalanca b = obterLib();
            if (b == null) return;
            b.BAL_SolicitarPeso();
        } catch (Exception e) {
            log.error("Erro ao solicitar peso: {}", e.getMessage(), e);
        }
    }

    // =========================================================================
    // CICLO DE VIDA DA DLL
    // =========================================================================

    /**
     * Fecha a instância atual e força recarregamento da DLL.
     * Necessário após salvar novas configurações na interface.
     *
     * @return mensagem de status para exibir na UI
     */
    public synchronized String reinicializar() {
        // fechar drops the instance, so obterLib reloads the DLL and reads the current
        // configuration again.
        fechar();
        try {
            ACBrLibBalanca b = obterLib();
            if (b != null) {
                return "Biblioteca inicializada com sucesso.";
            }
            return "Erro: não foi possível carregar a biblioteca. Verifique se a DLL está na pasta da aplicação.";
        } catch (Exception e) {
            log.error("Erro ao reinicializar balança: {}", e.getMessage(), e);
            return "Erro ao inicializar: " + e.getMessage();
        }
    }

    /**
     * Finaliza e descarrega a DLL.
     */
    public synchronized void fechar() {
        // BAL_Finalizar is only called on an instance that finished initialization.
        if (lib != null && inicializado) {
            try {
                lib.BAL_Desativar();
                lib.BAL_Finalizar();
                log.info("ACBrLibBalanca finalizada.");
            } catch (Exception e) {
                log.warn("Erro ao finalizar ACBrLibBalanca: {}", e.getMessage());
            }
        }
        // Cleared even when finalization threw, so the next call always starts a fresh load.
        lib = null;
        inicializado = false;
    }

    // =========================================================================
    // INICIALIZAÇÃO INTERNA - Lazy Loading
    // =========================================================================

    /**
     * Localiza, carrega e configura a DLL apenas se ainda não estiver pronta.
     * Carregamento em duas etapas:
     * 1. BAL_Inicializar (com o caminho do arquivo de configuração)
     * 2. ConfigGravarValor para cada seção (BAL, BAL_Device), em aplicarConfiguracoes()
     */
    private ACBrLibBalanca obterLib() {
        // Fast path. lib is assigned before inicializado, so a true flag always comes with an
        // instance.
        if (lib != null && inicializado) {
            return lib;
        }

        // Localiza a DLL em disco. Se não achar, cai para o nome padrão e deixa o
        // sistema resolver via PATH.
        String caminhoLib = WindowsLibLocator.localizar();
        // A null from localizar is not an error. The default name is handed to the loader instead.
        if (caminhoLib == null) {
            caminhoLib = WindowsLibLocator.nomePadrao();
            log.info("DLL não encontrada no disco; tentando carregar pelo nome via PATH do sistema: {}", caminhoLib);
        }

        log.info("Carregando ACBrLibBalanca de: {}", caminhoLib);

        ACBrLibBalanca instancia = ACBrLibBalanca.carregar(caminhoLib);
        log.info("DLL ACBrLibBalanca carregada com sucesso.");

        // Etapa 1: Inicializa com o arquivo de configuração ACBr
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
        String arqConfig = nvl(cfg.getCaminhoConfig());
        log.info("Inicializando ACBrLibBalanca (arqConfig='{}')...", arqConfig);
        // A failure here throws before lib is assigned, so the next call retries the whole load.
        // nvl turns a missing path into an empty string.
        checkResult(instancia, instancia.BAL_Inicializar(arqConfig, ""));

        // Etapa 2: Aplica as configurações via BAL_ConfigGravarValor
        aplicarConfiguracoes(instancia, cfg);

        // Published only after both steps ran. The return codes of BAL_ConfigGravarValor are not
        // inspected, so a rejected key does not stop initialization.
        lib = instancia;
        inicializado = true;
        log.info("ACBrLibBalanca inicializada e configurada com sucesso.");
        return lib;
    }

    /**
     * Grava as configurações da balança via BAL_ConfigGravarValor,
     * com os valores obtidos do ConfiguracaoManager.
     */
    private void aplicarConfiguracoes(ACBrLibBalanca b, ConfiguracaoBalanca cfg) {
        // Seção principal [BAL]
        b.BAL_ConfigGravarValor("BAL", "Porta",     nvl(cfg.getPorta()));
        // Non-string settings are sent as the text produced by String.valueOf.
        b.BAL_ConfigGravarValor("BAL", "Modelo",    String.valueOf(cfg.getModelo()));
        b.BAL_ConfigGravarValor("BAL", "Intervalo", String.valueOf(cfg.getIntervalo()));

        // Seção de comunicação serial [BAL_Device]
        b.BAL_ConfigGravarValor("BAL_Device", "Baud",              nvl(cfg.getBaud()));
        b.BAL_ConfigGravarValor("BAL_Device", "Data",              nvl(cfg.getData()));
        b.BAL_ConfigGravarValor("BAL_Device", "Parity",            String.valueOf(cfg.getParity()));
        b.BAL_ConfigGravarValor("BAL_Device", "Stop",              String.valueOf(cfg.getStop()));
        b.BAL_ConfigGravarValor("BAL_Device", "MaxBandwidth",      String.valueOf(cfg.getMaxBandwidth()));
        b.BAL_ConfigGravarValor("BAL_Device", "SendBytesCount",    String.valueOf(cfg.getSendBytesCount()));
        b.BAL_ConfigGravarValor("BAL_Device", "SendBytesInterval", String.valueOf(cfg.getSendBytesInterval()));
        b.BAL_ConfigGravarValor("BAL_Device", "HandShake",         String.valueOf(cfg.getHandshake()));
        // Booleans are written as "1" or "0".
        b.BAL_ConfigGravarValor("BAL_Device", "SoftFlow",          cfg.isSoftFlow() ? "1" : "0");
        b.BAL_ConfigGravarValor("BAL_Device", "HardFlow",          cfg.isHardFlow() ? "1" : "0");
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    /**
     * Recupera a última mensagem de erro da DLL via BAL_UltimoRetorno.
     */
    private String lerUltimoRetorno(ACBrLibBalanca b) {
        try {
            // Two passes: the DLL reports in tam the size it needs. If that exceeds 256 bytes, the
            // call is repeated with a buffer of that size.
            byte[] buffer = new byte[BUFFER_SIZE];
            IntByReference tam = new IntByReference(BUFFER_SIZE);
            b.BAL_UltimoRetorno(buffer, tam);
            if (tam.getValue() > buffer.length) {
                buffer = new byte[tam.getValue()];
                b.BAL_UltimoRetorno(buffer, tam);
            }
            // min guards against a reported size larger than the buffer. trim also strips trailing
            // NUL bytes, since they are below U+0020.
            int len = Math.min(tam.getValue(), buffer.length);
            return new String(buffer, 0, len, StandardCharsets.ISO_8859_1).trim();
        } catch (Exception e) {
            // Used while building error messages, so it never throws.
            return "(sem mensagem de erro disponível)";
        }
    }

    /**
     * Verifica o código de retorno da DLL e lança exceção se houver erro.
     */
    private void checkResult(ACBrLibBalanca b, int resultado) {
        // Only negative codes are errors here; zero and positive codes pass.
        if (resultado < 0) {
            String mensagem = lerUltimoRetorno(b);
            log.error("ACBrLibBalanca retornou erro (código {}): {}", resultado, mensagem);
            throw new ACBrLibException(resultado, mensagem);
        }
    }

    private String lerStringDll(BufferLeitor leitor) {
        byte[] buffer = new byte[BUFFER_SIZE];
        IntByReference tam = new IntByReference(BUFFER_SIZE);
        leitor.ler(buffer, tam);
        if (tam.getValue() > buffer.length) {
            buffer = new byte[tam.getValue()];
            leitor.ler(buffer, tam);
        }
        int len = Math.min(tam.getValue(), buffer.length);
        return new String(buffer, 0, len, StandardCharsets.ISO_8859_1).trim();
    }

    /**
     * Turns null into an empty string before values are passed to the DLL.
     */
    private String nvl(String v) {
        return v == null ? "" : v;
    }

    private interface BufferLeitor {
        void ler(byte[] buffer, IntByReference tamanho);
    }
}
