/*
 * Loads and saves one flat properties file, named relative to the working directory, that holds
 * scale, printer, print-polling, REST port and TEF settings. A static reader pulls out only the
 * port, so it can run before Spring starts. The component loads everything eagerly in its
 * constructor into two model objects, with a default for each missing or unparsable key. Saving
 * rewrites the whole file from the two objects passed in. Only when that write succeeds does it
 * swap them in as the current configuration the getters return.
 */
package br.com.garvotor.equipamentos.config;

import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;
import br.com.garvotor.equipamentos.model.ConfiguracaoTef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Gerencia o arquivo de configuração {@code configuracoes.properties} no diretório
 * atual do processo.
 * <p>
 * Mantém em memória os objetos {@link ConfiguracaoBalanca} e
 * {@link ConfiguracaoTef} carregados do arquivo ou salvos pela última vez.
 */
@Component
public class ConfiguracaoManager {

    private static final Logger log = LoggerFactory.getLogger(ConfiguracaoManager.class);
    /**
     * A relative name, so lerPortaRest, carregarTudo and salvar all resolve it against the working
     * directory and reach the same file only while that directory does not change.
     */
    private static final String ARQUIVO_CONFIG = "configuracoes.properties";

    /**
     * Lê a porta REST do {@code configuracoes.properties} no diretório atual do
     * processo, sem criar uma instância completa do gerenciador.
     * Deve ser chamado ANTES de {@code SpringApplication.run()} para que a porta
     * possa ser definida antes do Spring inicializar o servidor embarcado.
     */
    public static int lerPortaRest() {
        // Uses a fresh Properties instead of instance state because it runs before any bean
        // exists.
        File arquivo = new File(ARQUIVO_CONFIG);
        // The same default as server.port in carregarTudo.
        if (!arquivo.exists()) return ConfiguracaoBalanca.PORTA_REST_PADRAO;
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(arquivo)) {
            props.load(fis);
            String valor = props.getProperty("server.port");
            if (valor != null) {
                // Trimming tolerates spaces around the number. "8080" passes the 1024–65535 check
                // and is returned, "80" or "70000" fall through to the default, and "abc" is
                // caught as NumberFormatException.
                int porta = Integer.parseInt(valor.trim());
                if (porta >= 1024 && porta <= 65535) return porta;
            }
        } catch (IOException | NumberFormatException ignored) {
            // volta ao padrão em caso de erro de leitura ou valor inválido
        }
        // Reached alike for a missing key, an out-of-range value or a read or parse error.
        return ConfiguracaoBalanca.PORTA_REST_PADRAO;
    }

    /**
     * Both references are replaced together, on load and after a successful save; the getters hand
     * out these same objects, not copies.
     */
    private ConfiguracaoBalanca configuracao;
    private ConfiguracaoTef configuracaoTef;

    /**
     * Spring builds this singleton component and the file is read right away, so beans that
     * receive it see loaded settings.
     */
    public ConfiguracaoManager() {
        carregarTudo();
    }

    public ConfiguracaoBalanca getConfiguracao() {
        return configuracao;
    }

    public ConfiguracaoTef getConfiguracaoTef() {
        return configuracaoTef;
    }

    /**
     * Persiste ambas as configurações no arquivo e atualiza as referências em memória.
     */
    public void salvar(ConfiguracaoBalanca config, ConfiguracaoTef configTef) {
        // Builds the content from scratch, and writing it replaces the file, so any key not set
        // below is gone after a save.
        Properties props = new Properties();
        // Balança
        props.setProperty("bal.porta", nvl(config.getPorta()));
        props.setProperty("bal.modelo", String.valueOf(config.getModelo()));
        props.setProperty("bal.intervalo", String.valueOf(config.getIntervalo()));
        props.setProperty("bal.baud", nvl(config.getBaud()));
        props.setProperty("bal.data", nvl(config.getData()));
        props.setProperty("bal.parity", String.valueOf(config.getParity()));
        props.setProperty("bal.stop", String.valueOf(config.getStop()));
        props.setProperty("bal.maxBandwidth", String.valueOf(config.getMaxBandwidth()));
        props.setProperty("bal.sendBytesCount", String.valueOf(config.getSendBytesCount()));
        props.setProperty("bal.sendBytesInterval", String.valueOf(config.getSendBytesInterval()));
        props.setProperty("bal.handshake", String.valueOf(config.getHandshake()));
        // Booleans are written as "1" or "0" to match the "1".equals checks in carregarTudo.
        props.setProperty("bal.softFlow", config.isSoftFlow() ? "1" : "0");
        props.setProperty("bal.hardFlow", config.isHardFlow() ? "1" : "0");
        props.setProperty("bal.caminhoConfig", nvl(config.getCaminhoConfig()));
        // lerPortaRest reads this key only at startup, so a new port takes effect on the next
        // launch.
        props.setProperty("server.port", String.valueOf(config.getPortaRest()));
        props.setProperty("impressora.nome", nvl(config.getImpressoraNome()));
        props.setProperty("impressora.producao.nome", nvl(config.getImpressoraProducaoNome()));
        props.setProperty("impressora.etiqueta.nome", nvl(config.getImpressoraEtiquetaNome()));
        props.setProperty("balanca.mgv.diretorio", nvl(config.getBalancaMgvDiretorio()));
        props.setProperty("balanca.mgv.arquivoNome", nvl(config.getBalancaMgvArquivoNome()));
        props.setProperty("impressora.cupom.nome", nvl(config.getImpressoraCupomNome()));
        props.setProperty("impressora.cupom.porta", nvl(config.getImpressoraCupomPorta()));
        props.setProperty("impressora.bar.nome", nvl(config.getImpressoraBarNome()));
        props.setProperty("impressora.bar.porta", nvl(config.getImpressoraBarPorta()));
        props.setProperty("impressora.delivery.nome", nvl(config.getImpressoraDeliveryNome()));
        props.setProperty("impressora.delivery.porta", nvl(config.getImpressoraDeliveryPorta()));
        props.setProperty("impressora.cozinha.nome", nvl(config.getImpressoraCozinhaNome()));
        props.setProperty("impressora.cozinha.porta", nvl(config.getImpressoraCozinhaPorta()));
        props.setProperty("print.codigoEmpresa", nvl(config.getCodigoEmpresa()));
        props.setProperty("print.plataforma", nvl(config.getPlataformaImpressao()));
        props.setProperty("print.drmei.chave", nvl(config.getChaveImpressaoDrmei()));
        props.setProperty("print.poll.intervalo", String.valueOf(config.getPollIntervalo()));
        props.setProperty("print.poll.habilitado", config.isPollHabilitado() ? "1" : "0");
        props.setProperty("print.poll.horario.habilitado", config.isPollHorarioHabilitado() ? "1" : "0");
        props.setProperty("print.poll.horario.inicio", nvl(config.getPollHorarioInicio()));
        props.setProperty("print.poll.horario.fim", nvl(config.getPollHorarioFim()));
        props.setProperty("print.poll.dias.folga", nvl(config.getPollDiasFolga()));
        // TEF
        props.setProperty("tef.enderecoSitef", nvl(configTef.getEnderecoSitef()));
        props.setProperty("tef.codigoLoja", nvl(configTef.getCodigoLoja()));
        props.setProperty("tef.numeroTerminal", nvl(configTef.getNumeroTerminal()));
        props.setProperty("tef.cnpjLoja", nvl(configTef.getCnpjLoja()));
        props.setProperty("tef.cnpjSofthouse", nvl(configTef.getCnpjSofthouse()));
        props.setProperty("tef.portaPinPad", nvl(configTef.getPortaPinPad()));
        props.setProperty("tef.mensagemPinpad", nvl(configTef.getMensagemPinpad()));
        props.setProperty("tef.exibirQrCodeNaTela", configTef.isExibirQrCodeNaTela() ? "1" : "0");

        File arquivo = new File(ARQUIVO_CONFIG);
        try (FileOutputStream fos = new FileOutputStream(arquivo)) {
            props.store(fos, "Configuração GarvoTor Equipamentos");
            // The in-memory references change only after store succeeds, so a failed write leaves
            // the getters returning the previous configuration.
            configuracao = config;
            configuracaoTef = configTef;
            log.info("Configuração salva em {}", arquivo.getAbsolutePath());
        } catch (IOException e) {
            log.error("Erro ao salvar configuração: {}", e.getMessage(), e);
            // The IOException is rethrown unchecked, so callers have to catch a RuntimeException
            // to report the failure.
            throw new RuntimeException("Não foi possível salvar a configuração: " + e.getMessage(), e);
        }
    }

    /**
     * Starts from new objects with their constructor defaults and fills them from the file. The
     * fields are assigned on the missing-file path, the IOException path and the success path.
     */
    private void carregarTudo() {
        ConfiguracaoBalanca config = new ConfiguracaoBalanca();
        ConfiguracaoTef configTef = new ConfiguracaoTef();

        File arquivo = new File(ARQUIVO_CONFIG);
        // Nothing is written when the file is absent; the file only comes into being through
        // salvar.
        if (!arquivo.exists()) {
            log.info("Arquivo de configuração não encontrado ({}). Usando valores padrão.", arquivo.getAbsolutePath());
            configuracao = config;
            configuracaoTef = configTef;
            return;
        }

        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(arquivo)) {
            props.load(fis);

            // Balança
            config.setPorta(props.getProperty("bal.porta", "COM1"));
            // parseInt falls back on missing, empty or non-numeric values: bal.intervalo=abc
            // yields 200, while " 250 " yields 250 after trimming.
            config.setModelo(parseInt(props.getProperty("bal.modelo"), 1));
            config.setIntervalo(parseInt(props.getProperty("bal.intervalo"), 200));
            config.setBaud(props.getProperty("bal.baud", "9600"));
            config.setData(props.getProperty("bal.data", "8"));
            config.setParity(parseInt(props.getProperty("bal.parity"), 0));
            config.setStop(parseInt(props.getProperty("bal.stop"), 0));
            config.setMaxBandwidth(parseInt(props.getProperty("bal.maxBandwidth"), 0));
            config.setSendBytesCount(parseInt(props.getProperty("bal.sendBytesCount"), 0));
            config.setSendBytesInterval(parseInt(props.getProperty("bal.sendBytesInterval"), 0));
            config.setHandshake(parseInt(props.getProperty("bal.handshake"), 0));
            // A flag counts as true only for exactly "1"; values like "true" or "yes" read as
            // false.
            config.setSoftFlow("1".equals(props.getProperty("bal.softFlow", "0")));
            config.setHardFlow("1".equals(props.getProperty("bal.hardFlow", "0")));
            config.setCaminhoConfig(props.getProperty("bal.caminhoConfig", ""));
            // Unlike lerPortaRest, no 1024–65535 check applies here. A stored 80 is kept in the
            // model while the server itself starts on the default port.
            config.setPortaRest(parseInt(props.getProperty("server.port"), ConfiguracaoBalanca.PORTA_REST_PADRAO));
            config.setImpressoraNome(props.getProperty("impressora.nome", ""));
            config.setImpressoraProducaoNome(props.getProperty("impressora.producao.nome", ""));
            config.setImpressoraEtiquetaNome(props.getProperty("impressora.etiqueta.nome", "ETIQUETA"));
            config.setBalancaMgvDiretorio(props.getProperty("balanca.mgv.diretorio", "C:\\MGV"));
            config.setBalancaMgvArquivoNome(props.getProperty("balanca.mgv.arquivoNome", "ITENSMGV.TXT"));
            config.setImpressoraCupomNome(props.getProperty("impressora.cupom.nome", ""));
            config.setImpressoraCupomPorta(props.getProperty("impressora.cupom.porta", ""));
            config.setImpressoraBarNome(props.getProperty("impressora.bar.nome", ""));
            config.setImpressoraBarPorta(props.getProperty("impressora.bar.porta", ""));
            config.setImpressoraDeliveryNome(props.getProperty("impressora.delivery.nome", ""));
            config.setImpressoraDeliveryPorta(props.getProperty("impressora.delivery.porta", ""));
            config.setImpressoraCozinhaNome(props.getProperty("impressora.cozinha.nome", ""));
            config.setImpressoraCozinhaPorta(props.getProperty("impressora.cozinha.porta", ""));
            config.setCodigoEmpresa(props.getProperty("print.codigoEmpresa", ""));
            config.setPlataformaImpressao(props.getProperty("print.plataforma", "GarvoTor"));
            config.setChaveImpressaoDrmei(props.getProperty("print.drmei.chave", ""));
            config.setPollIntervalo(parseInt(props.getProperty("print.poll.intervalo"), ConfiguracaoBalanca.POLL_INTERVALO_PADRAO));
            config.setPollHabilitado("1".equals(props.getProperty("print.poll.habilitado", "0")));
            config.setPollHorarioHabilitado("1".equals(props.getProperty("print.poll.horario.habilitado", "0")));
            config.setPollHorarioInicio(props.getProperty("print.poll.horario.inicio", "08:00"));
            config.setPollHorarioFim(props.getProperty("print.poll.horario.fim", "18:00"));
            config.setPollDiasFolga(props.getProperty("print.poll.dias.folga", ""));

            // TEF
            configTef.setEnderecoSitef(props.getProperty("tef.enderecoSitef", "127.0.0.1"));
            configTef.setCodigoLoja(props.getProperty("tef.codigoLoja", "00000000"));
            configTef.setNumeroTerminal(props.getProperty("tef.numeroTerminal", "SE000001"));
            configTef.setCnpjLoja(props.getProperty("tef.cnpjLoja", "00000000000000"));
            configTef.setCnpjSofthouse(props.getProperty("tef.cnpjSofthouse", "00000000000000"));
            configTef.setPortaPinPad(props.getProperty("tef.portaPinPad", "AUTO"));
            configTef.setMensagemPinpad(props.getProperty("tef.mensagemPinpad", "GARVOTOR"));
            configTef.setExibirQrCodeNaTela("1".equals(props.getProperty("tef.exibirQrCodeNaTela", "0")));

            log.info("Configuração carregada de {}", arquivo.getAbsolutePath());
        } catch (IOException e) {
            // On a read error, settings applied before the failure keep their file values and the
            // rest keep constructor defaults; the error is logged, not rethrown.
            log.error("Erro ao carregar configuração: {}", e.getMessage(), e);
        }

        configuracao = config;
        configuracaoTef = configTef;
    }

    /**
     * Returns defaultValue for null and for anything Integer.parseInt rejects after trimming, such
     * as "", "12a" or "3000000000", which is beyond the int range.
     */
    private int parseInt(String value, int defaultValue) {
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A null saved this way is stored as an empty value, and on load getProperty then returns ""
     * rather than its fallback, because the key exists.
     */
    private String nvl(String value) {
        return value == null ? "" : value;
    }
}
