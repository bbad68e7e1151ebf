/*
 * Builds the library's SEFAZ configuration from the stored NFC-e settings and keeps it, along with
 * the loaded certificate, until the settings change. The constructor registers invalidar as a
 * change listener, which clears both cached values under the instance lock, so the next
 * getConfigSefaz rebuilds them. The service also imports an uploaded PFX into the certificate
 * folder and produces a displayable certificate summary. Every path that opens a certificate
 * rejects an expired one through validarVigencia.
 */
package br.com.garvotor.equipamentos.nfce.service;

import br.com.swconsultoria.certificado.Certificado;
import br.com.swconsultoria.certificado.CertificadoService;
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.enuns.AmbienteEnum;
import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfce;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfceManager;
import br.com.garvotor.equipamentos.nfce.config.NfcePastas;
import br.com.garvotor.equipamentos.nfce.util.NfceFalhaUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Monta o objeto {@link ConfiguracoesNfe} da biblioteca a partir da configuração persistida.
 * Guarda o objeto em cache até a configuração mudar.
 */
@Service
public class NfceSefazConfigService {

    private static final Logger log = LoggerFactory.getLogger(NfceSefazConfigService.class);

    private final ConfiguracaoNfceManager manager;
    /**
     * cache and certificadoCache are assigned together on a successful build and cleared together,
     * always under the instance lock.
     */
    private ConfiguracoesNfe cache;
    private Certificado certificadoCache;

    public NfceSefazConfigService(ConfiguracaoNfceManager manager) {
        this.manager = manager;
        // From here on, any settings change empties the cache.
        manager.aoAlterar(this::invalidar);
    }

    public ConfiguracaoNfce getConfiguracao() {
        return manager.getConfiguracao();
    }

    public synchronized void invalidar() {
        cache = null;
        certificadoCache = null;
    }

    /**
     * The whole build runs under the lock, so concurrent callers build once; a failed build leaves
     * the cache null, and the next call tries again.
     */
    public synchronized ConfiguracoesNfe getConfigSefaz() {
        if (cache != null) {
            return cache;
        }
        ConfiguracaoNfce dados = manager.getConfiguracao();
        // Incomplete settings are rejected before the certificate file is touched.
        if (!dados.isConfigurada()) {
            throw new IllegalStateException("Motor NFC-e não configurado: informe UF, certificado A1, ID do "
                    + "token e CSC na tela NFC-e do Motor Equipamentos.");
        }

        Certificado certificado = carregarCertificado(dados.getCertificadoArquivo(), dados.getCertificadoSenha());

        try {
            // The UF is trimmed and uppercased with Locale.ROOT, so " sp " becomes SP; an unknown
            // name throws IllegalArgumentException, which is reported below as an invalid UF.
            EstadosEnum uf = EstadosEnum.valueOf(dados.getUf().trim().toUpperCase(Locale.ROOT));
            AmbienteEnum ambiente = dados.isProducao() ? AmbienteEnum.PRODUCAO : AmbienteEnum.HOMOLOGACAO;

            ConfiguracoesNfe config = ConfiguracoesNfe.criarConfiguracoes(
                    uf,
                    ambiente,
                    certificado,
                    NfcePastas.resolver(dados.getPastaSchemas()).getAbsolutePath(),
                    dados.getZoneId());
            // Values below 3 s are raised to 3 s and then converted to ms: 0 gives 3000, and 10
            // gives 10000.
            config.setTimeout(Math.max(3, dados.getTimeoutSegundos()) * 1000);
            // Sem retry automático da biblioteca.
            config.setRetry(0);
            // Valida o documento contra o schema.
            config.setValidacaoDocumento(true);
            // Arquivo de web services próprio (ex.: o stand-in da SEFAZ), quando a propriedade o nomeia.
            String arquivoWebService = System.getProperty("garvotor.sefaz.webservices");
            // A blank property is ignored, and the library's default web services are kept.
            if (arquivoWebService != null && !arquivoWebService.trim().isEmpty()) {
                config.setArquivoWebService(arquivoWebService.trim());
            }

            // The cache is filled only after every step has succeeded.
            this.cache = config;
            this.certificadoCache = certificado;
            log.info("Configuração SEFAZ NFC-e pronta: UF={}, ambiente={}, certificado='{}' (vence em {})",
                    uf, ambiente, certificado.getNome(), certificado.getVencimento());
            return config;
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("UF inválida na configuração NFC-e: " + dados.getUf(), e);
        } catch (Exception e) {
            // Other failures are wrapped, with the full cause chain in the message.
            throw new IllegalStateException("Falha ao preparar a comunicação com a SEFAZ: "
                    + NfceFalhaUtil.mensagemCompleta(e), e);
        }
    }

    public Certificado carregarCertificado(String arquivo, String senha) {
        // The path goes through NfcePastas.resolver and must name an existing regular file.
        if (arquivo == null || arquivo.trim().isEmpty()
                || !NfcePastas.resolver(arquivo).isFile()) {
            throw new IllegalStateException("Arquivo do certificado A1 não encontrado: " + arquivo);
        }
        try {
            Certificado cert = CertificadoService.certificadoPfx(
                    NfcePastas.resolver(arquivo).getAbsolutePath(), senha);
            validarVigencia(cert);
            return cert;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível abrir o certificado A1 "
                    + "(senha incorreta ou arquivo inválido): " + NfceFalhaUtil.mensagemCompleta(e), e);
        }
    }

    /** Recebe o PFX enviado pela tela, confirma a senha e grava em pasta fixa. Devolve o caminho relativo. */
    public String importarCertificado(byte[] conteudo, String nomeOriginal, String senha) {
        Certificado cert;
        try {
            cert = CertificadoService.certificadoPfxBytes(conteudo, senha);
        } catch (Exception e) {
            // Senha incorreta falha aqui, antes de qualquer coisa ser gravada em disco.
            throw new IllegalStateException("Certificado inválido ou senha incorreta: "
                    + NfceFalhaUtil.mensagemCompleta(e), e);
        }
        // An expired certificate is rejected before anything is written.
        validarVigencia(cert);

        String extensao = ".pfx";
        // The extension comes from the last dot and is lowercased: "Loja.PFX" gives ".pfx"; a name
        // without a dot also gives ".pfx".
        if (nomeOriginal != null && nomeOriginal.contains(".")) {
            extensao = nomeOriginal.substring(nomeOriginal.lastIndexOf('.')).toLowerCase(Locale.ROOT);
        }
        File pasta = NfcePastas.garantir(NfcePastas.certificado());
        File destino = new File(pasta, "certificado" + extensao);
        try {
            // Primeiro grava num arquivo temporário; só depois substitui o definitivo.
            File temp = new File(pasta, "certificado.tmp");
            Files.write(temp.toPath(), conteudo);
            // Remove eventual certificado anterior com outra extensão.
            File[] antigos = pasta.listFiles((dir, nome) -> nome.startsWith("certificado.") && !nome.endsWith(".tmp"));
            if (antigos != null) {
                for (File antigo : antigos) {
                    if (!antigo.equals(destino)) {
                        Files.deleteIfExists(antigo.toPath());
                    }
                }
            }
            // REPLACE_EXISTING lets a new certificate with the same extension overwrite the old
            // one.
            Files.move(temp.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível gravar o certificado: " + e.getMessage(), e);
        }
        log.info("Certificado '{}' importado para {}", cert.getNome(), destino.getAbsolutePath());
        // The relative path is returned for storage in the settings.
        return NfcePastas.relativo(destino);
    }

    /** Dados exibíveis do certificado atual, sem expor o conteúdo do PFX. */
    public Map<String, Object> resumoCertificado() {
        Map<String, Object> resumo = new LinkedHashMap<>();
        ConfiguracaoNfce dados = manager.getConfiguracao();
        try {
            Certificado cert;
            // Only the read of the cached certificate is locked; loading from disk happens outside
            // the lock.
            synchronized (this) {
                cert = certificadoCache;
            }
            if (cert == null) {
                // A certificate loaded here is not stored in the cache.
                cert = carregarCertificado(dados.getCertificadoArquivo(), dados.getCertificadoSenha());
            }
            resumo.put("nome", cert.getNome());
            resumo.put("cnpjCpf", cert.getCnpjCpf());
            resumo.put("vencimento", String.valueOf(cert.getVencimento()));
            resumo.put("diasRestantes", cert.getDiasRestantes());
            resumo.put("valido", cert.isValido());
        } catch (RuntimeException e) {
            // A loading or expiry failure becomes an "erro" entry, so the caller receives a map
            // instead of an exception.
            resumo.put("erro", e.getMessage());
        }
        return resumo;
    }

    private static void validarVigencia(Certificado cert) {
        if (!cert.isValido()) {
            throw new IllegalStateException("Certificado '" + cert.getNome()
                    + "' vencido em " + cert.getVencimento() + ".");
        }
    }
}
