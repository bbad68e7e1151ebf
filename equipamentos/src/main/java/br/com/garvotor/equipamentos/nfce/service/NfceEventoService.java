/*
 * Sends NFC-e cancellation, number-range voiding, service-status and access-key queries to SEFAZ
 * through the Nfe library, and returns each reply as an insertion-ordered map. Each of the public
 * methods cancelar, inutilizar and consultarChave calls a private worker, writes one audit entry
 * for the outcome, rethrows any RuntimeException after auditing it, and otherwise returns the
 * worker's map. The workers validate input, build requests from the settings read from
 * NfceSefazConfigService, and turn library exceptions into IllegalStateException through
 * falhaSefaz. On a homologated reply they persist the entity or record and archive the proc XML
 * through NfceArquivoService.
 */
package br.com.garvotor.equipamentos.nfce.service;

import br.com.swconsultoria.nfe.Nfe;
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.Evento;
import br.com.swconsultoria.nfe.dom.enuns.DocumentoEnum;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEnvEvento;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TRetEnvEvento;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TRetEvento;
import br.com.swconsultoria.nfe.schema_4.consSitNFe.TRetConsSitNFe;
import br.com.swconsultoria.nfe.schema_4.consStatServ.TRetConsStatServ;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TInutNFe;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TRetInutNFe;
import br.com.swconsultoria.nfe.util.CancelamentoUtil;
import br.com.swconsultoria.nfe.util.InutilizacaoUtil;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfce;
import br.com.garvotor.equipamentos.nfce.model.NfceDocumento;
import br.com.garvotor.equipamentos.nfce.model.NfceInutilizacao;
import br.com.garvotor.equipamentos.nfce.model.NfceStatus;
import br.com.garvotor.equipamentos.nfce.model.NfceTipoAuditoria;
import br.com.garvotor.equipamentos.nfce.repository.NfceDocumentoRepository;
import br.com.garvotor.equipamentos.nfce.repository.NfceInutilizacaoRepository;
import br.com.garvotor.equipamentos.nfce.util.NfceChaveUtil;
import br.com.garvotor.equipamentos.nfce.util.NfceFalhaUtil;
import br.com.garvotor.equipamentos.nfce.util.NfceXmlUtil;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Eventos e consultas na SEFAZ: cancelamento, inutilização, status do serviço
 * e consulta por chave. Cancelamento, inutilização e consulta registram auditoria.
 */
@Service
public class NfceEventoService {

    private static final Logger log = LoggerFactory.getLogger(NfceEventoService.class);

    /**
     * Supplies both the application settings (CNPJ, time zone, schema-validation flag) and the
     * library's ConfiguracoesNfe, read again on every call rather than cached here.
     */
    private final NfceSefazConfigService sefazConfig;
    private final NfceDocumentoRepository documentos;
    private final NfceInutilizacaoRepository inutilizacoes;
    private final NfceArquivoService arquivos;
    private final NfceAuditoriaService auditoria;

    public NfceEventoService(NfceSefazConfigService sefazConfig, NfceDocumentoRepository documentos,
                             NfceInutilizacaoRepository inutilizacoes, NfceArquivoService arquivos,
                             NfceAuditoriaService auditoria) {
        this.sefazConfig = sefazConfig;
        this.documentos = documentos;
        this.inutilizacoes = inutilizacoes;
        this.arquivos = arquivos;
        this.auditoria = auditoria;
    }

    // ---------- Cancelamento ----------

    /**
     * Cancela uma NFC-e autorizada. Use {@code doc} (preferencial) ou informe
     * {@code chave} + {@code protocolo} manualmente. Homologado (cStat 135/155):
     * o documento vai a {@code CANCELADA} e o {@code procEventoNFe} é arquivado.
     */
    public Map<String, Object> cancelar(NfceDocumento doc, String chave, String protocolo, String justificativa) {
        // Computed before the try so the catch branch can still audit under a key when the worker
        // fails validation; with an entity it is the entity's key, otherwise the caller's key
        // normalized.
        String chaveRef = doc != null ? doc.getChave() : NfceChaveUtil.normalizar(chave);
        try {
            Map<String, Object> r = cancelarNaSefaz(doc, chave, protocolo, justificativa);
            boolean ok = Boolean.TRUE.equals(r.get("sucesso"));
            // Success gives "Protocolo <nProt> - <xMotivo> | Justificativa: <text>"; a rejection
            // drops the protocol prefix.
            String msg = (ok ? "Protocolo " + r.get("protocolo") + " - " : "") + r.get("xMotivo")
                    + " | Justificativa: " + justificativa;
            auditarEvento(NfceTipoAuditoria.CANCELAMENTO, doc, chaveRef, ok, (String) r.get("cStat"), msg);
            return r;
        } catch (RuntimeException e) {
            auditarEvento(NfceTipoAuditoria.CANCELAMENTO, doc, chaveRef, false, null, e.getMessage());
            throw e;
        }
    }

    private Map<String, Object> cancelarNaSefaz(NfceDocumento doc, String chave, String protocolo, String justificativa) {
        // The justification is checked before any configuration read or status check, so bad text
        // fails first.
        validarJustificativa(justificativa);

        // CNPJ precedence: configured value, then the CNPJ tag of the entity's sent XML, and
        // finally the issuer CNPJ digits taken from the key itself.
        String cnpj = sefazConfig.getConfiguracao().getCnpj();
        if (doc != null) {
            // The specific CANCELADA and CONTINGENCIA messages must come before the generic
            // non-AUTORIZADA rejection, which would otherwise catch them too.
            if (doc.getStatus() == NfceStatus.CANCELADA) {
                throw new IllegalStateException("NFC-e já cancelada (protocolo " + doc.getProtocoloCancelamento() + ").");
            }
            if (doc.getStatus() == NfceStatus.CONTINGENCIA) {
                throw new IllegalStateException("NFC-e emitida em contingência ainda não foi autorizada pela SEFAZ — aguarde a transmissão automática para cancelar.");
            }
            if (doc.getStatus() != NfceStatus.AUTORIZADA) {
                throw new IllegalStateException("Somente NFC-e autorizada pode ser cancelada (situação atual: " + doc.getStatus() + ").");
            }
            // With an entity, any chave and protocolo passed by the caller are ignored and
            // replaced by the stored values.
            chave = doc.getChave();
            protocolo = doc.getProtocolo();
            String cnpjXml = NfceXmlUtil.tag(doc.getXmlEnvio(), "CNPJ");
            if (cnpjXml != null) cnpj = cnpjXml;
        }
        chave = NfceChaveUtil.normalizar(chave);
        if (!NfceChaveUtil.isValida(chave)) throw new IllegalArgumentException("Chave de acesso inválida: " + chave);
        if (protocolo == null || protocolo.trim().isEmpty()) {
            throw new IllegalArgumentException("Informe o protocolo de autorização da NFC-e.");
        }
        // Positions 6 to 19 of the access key hold the issuer CNPJ in the standard key layout. The
        // key has already passed isValida at this point.
        if (cnpj == null || cnpj.trim().isEmpty()) cnpj = chave.substring(6, 20);

        ConfiguracoesNfe config = sefazConfig.getConfigSefaz();
        ConfiguracaoNfce cfg = sefazConfig.getConfiguracao();

        Evento evento = new Evento();
        evento.setChave(chave);
        evento.setProtocolo(protocolo.trim());
        evento.setCnpj(cnpj);
        evento.setMotivo(justificativa.trim());
        // The event timestamp uses the configured zone, not the JVM default.
        evento.setDataEvento(LocalDateTime.now(cfg.getZoneId()));

        TEnvEvento envio;
        TRetEnvEvento retorno;
        // Building and sending share one try, so a checked exception from either becomes an
        // IllegalStateException with the action named.
        try {
            envio = CancelamentoUtil.montaCancelamento(evento, config);
            retorno = Nfe.cancelarNfe(config, envio, cfg.isValidarSchema(), DocumentoEnum.NFCE);
        } catch (Exception e) {
            throw falhaSefaz("cancelar a NFC-e", e);
        }

        // With no per-event reply, the batch-level cStat and xMotivo are returned with sucesso
        // false and nothing is persisted.
        if (retorno.getRetEvento() != null && !retorno.getRetEvento().isEmpty()) {
            TRetEvento retEvento = retorno.getRetEvento().get(0);
            String cStat = retEvento.getInfEvento().getCStat();
            String xMotivo = retEvento.getInfEvento().getXMotivo();
            // Both 135 and 155 count as homologated cancellation and take the same path.
            if ("135".equals(cStat) || "155".equals(cStat)) {
                String proc;
                // A failure here is only logged. SEFAZ has already registered the cancellation, so
                // the entity still moves to CANCELADA, with a null xmlCancelamento, and null is
                // passed on to gravar.
                try {
                    proc = CancelamentoUtil.criaProcEventoCancelamento(config, envio, retEvento);
                } catch (Exception e) {
                    log.error("Cancelamento homologado mas falhou ao montar o procEvento: {}", e.getMessage(), e);
                    proc = null;
                }
                String nProt = retEvento.getInfEvento().getNProt();
                // For a manual cancellation by key and protocol, no entity exists to update; only
                // the archive write and the result happen.
                if (doc != null) {
                    doc.setStatus(NfceStatus.CANCELADA);
                    doc.setProtocoloCancelamento(nProt);
                    doc.setXmlCancelamento(proc);
                    documentos.save(doc);
                }
                arquivos.gravar("Canceladas", null, "CANCELAMENTO-NFCe" + chave + ".xml", proc);
                log.info("NFC-e {} CANCELADA — protocolo {}", chave, nProt);
                return resultado(true, cStat, xMotivo, nProt, proc);
            }
            log.warn("Cancelamento da NFC-e {} não homologado: {} - {}", chave, cStat, xMotivo);
            // A rejected event leaves the entity untouched and returns no protocol or XML.
            return resultado(false, cStat, xMotivo, null, null);
        }
        return resultado(false, retorno.getCStat(), retorno.getXMotivo(), null, null);
    }

    // ---------- Inutilização ----------

    /**
     * Inutiliza uma faixa de numeração da NFC-e. Homologado (cStat 102): o
     * procInutNFe é arquivado em Inutilizadas. Toda tentativa é registrada em auditoria.
     */
    public Map<String, Object> inutilizar(int serie, int numeroInicial, int numeroFinal, String justificativa, String cnpj) {
        // Prefixes every audit message for the range, e.g. "Série 1, números 10 a 12".
        String faixa = "Série " + serie + ", números " + numeroInicial + " a " + numeroFinal;
        try {
            Map<String, Object> r = inutilizarNaSefaz(serie, numeroInicial, numeroFinal, justificativa, cnpj);
            boolean ok = Boolean.TRUE.equals(r.get("sucesso"));
            // The audit has no access key, so the initial number and the series stand in as its
            // identifying fields.
            auditoria.registrarChave(NfceTipoAuditoria.INUTILIZACAO, null, String.valueOf(numeroInicial),
                    String.valueOf(serie), ok, (String) r.get("cStat"),
                    faixa + " - " + (ok ? "Protocolo " + r.get("protocolo") + " - " : "") + r.get("xMotivo"), "API");
            return r;
        } catch (RuntimeException e) {
            auditoria.registrarChave(NfceTipoAuditoria.INUTILIZACAO, null, String.valueOf(numeroInicial),
                    String.valueOf(serie), false, null, faixa + " - " + e.getMessage(), "API");
            throw e;
        }
    }

    private Map<String, Object> inutilizarNaSefaz(int serie, int numeroInicial, int numeroFinal, String justificativa, String cnpj) {
        validarJustificativa(justificativa);
        // Allowed ranges: series 0–999 and numbers 1–999999999 with final ≥ initial. A single
        // number (10 to 10) passes, while 5 to 4 is rejected.
        if (serie < 0 || serie > 999) throw new IllegalArgumentException("Série inválida: " + serie);
        if (numeroInicial < 1 || numeroFinal < numeroInicial || numeroFinal > 999999999) {
            throw new IllegalArgumentException("Faixa de numeração inválida: " + numeroInicial + " a " + numeroFinal);
        }

        ConfiguracaoNfce cfg = sefazConfig.getConfiguracao();
        // A CNPJ passed in by the caller wins over the configured one.
        if (cnpj == null || cnpj.trim().isEmpty()) cnpj = cfg.getCnpj();
        if (cnpj == null || cnpj.trim().isEmpty()) {
            throw new IllegalArgumentException("Informe o CNPJ do emitente (campo 'cnpj' ou na configuração NFC-e).");
        }
        // Keeps only letters and digits, uppercased, e.g. "12.345.678/0001-90" becomes
        // "12345678000190". Letters survive, so alphanumeric CNPJs are kept.
        cnpj = cnpj.replaceAll("[^0-9A-Za-z]", "").toUpperCase();

        ConfiguracoesNfe config = sefazConfig.getConfigSefaz();

        TInutNFe inut;
        TRetInutNFe retorno;
        try {
            inut = InutilizacaoUtil.montaInutilizacao(DocumentoEnum.NFCE, cnpj, serie, numeroInicial, numeroFinal,
                    justificativa.trim(), LocalDateTime.now(cfg.getZoneId()), config);
            retorno = Nfe.inutilizacao(config, inut, DocumentoEnum.NFCE, cfg.isValidarSchema());
        } catch (Exception e) {
            throw falhaSefaz("inutilizar a numeração", e);
        }

        // A record is built for homologated and rejected replies alike. When sending throws, no
        // record is saved, and only the audit entry remains.
        NfceInutilizacao registro = new NfceInutilizacao();
        registro.setCnpj(cnpj);
        registro.setSerie(serie);
        registro.setNumeroInicial(numeroInicial);
        registro.setNumeroFinal(numeroFinal);
        registro.setJustificativa(justificativa.trim());
        registro.setCStat(retorno.getInfInut().getCStat());
        registro.setXMotivo(retorno.getInfInut().getXMotivo());

        // Only cStat 102 counts as homologated; every other code is stored as a rejection.
        boolean ok = "102".equals(retorno.getInfInut().getCStat());
        String proc = null;
        if (ok) {
            registro.setHomologada(true);
            registro.setProtocolo(retorno.getInfInut().getNProt());
            try {
                // A failure to build the proc is only logged, so the record stays homologada with
                // a null xmlProc.
                proc = InutilizacaoUtil.criaProcInutilizacao(config, inut, retorno);
            } catch (Exception e) {
                log.error("Inutilização homologada mas falhou ao montar o procInutNFe: {}", e.getMessage(), e);
            }
            registro.setXmlProc(proc);
            arquivos.gravar("Inutilizadas", null,
                    "INUTILIZACAO-NFCe-S" + serie + "-" + numeroInicial + "-" + numeroFinal + ".xml", proc);
            log.info("NFC-e série {} números {} a {} INUTILIZADOS — protocolo {}",
                    serie, numeroInicial, numeroFinal, registro.getProtocolo());
        } else {
            log.warn("Inutilização série {} {}-{} não homologada: {} - {}",
                    serie, numeroInicial, numeroFinal, registro.getCStat(), registro.getXMotivo());
        }
        // Saved after the archive write, so a failure in gravar leaves no record.
        inutilizacoes.save(registro);

        return resultado(ok, registro.getCStat(), registro.getXMotivo(), registro.getProtocolo(), proc);
    }

    // ---------- Status e consulta ----------

    /** Consulta o status do serviço NFC-e: cStat 107 = em operação. */
    public Map<String, Object> statusServico() {
        ConfiguracoesNfe config = sefazConfig.getConfigSefaz();
        try {
            // Unlike the other queries, this one writes no audit entry; failures still go through
            // falhaSefaz.
            TRetConsStatServ r = Nfe.statusServico(config, DocumentoEnum.NFCE);
            Map<String, Object> m = new LinkedHashMap<>();
            // True only for cStat 107; any other code, such as a paralysation reply, yields false
            // while still returning the code and reason.
            m.put("emOperacao", "107".equals(r.getCStat()));
            m.put("cStat", r.getCStat());
            m.put("xMotivo", r.getXMotivo());
            m.put("dhRecbto", r.getDhRecbto());
            return m;
        } catch (Exception e) {
            throw falhaSefaz("consultar o status do serviço", e);
        }
    }

    /** true se a SEFAZ está em operação; falha na consulta resulta em false. */
    public boolean sefazEmOperacao() {
        try {
            // Swallows every RuntimeException, including falhaSefaz results, so callers can poll
            // without handling errors.
            return Boolean.TRUE.equals(statusServico().get("emOperacao"));
        } catch (RuntimeException e) {
            log.debug("Status do serviço NFC-e indisponível: {}", e.getMessage());
            return false;
        }
    }

    /** Consulta a situação e o protocolo de uma NFC-e na SEFAZ pela chave de acesso. */
    public Map<String, Object> consultarChave(String chave) {
        // The raw key goes to the worker, which normalizes it again; this copy is only for the
        // audit entries.
        String chaveRef = NfceChaveUtil.normalizar(chave);
        try {
            Map<String, Object> r = consultarNaSefaz(chave);
            // The entry counts as successful whenever SEFAZ answered, whatever the cStat.
            // String.valueOf writes a null xMotivo as "null".
            auditoria.registrarChave(NfceTipoAuditoria.CONSULTA_SEFAZ, chaveRef, null, null,
                    true, (String) r.get("cStat"), String.valueOf(r.get("xMotivo")), "API");
            return r;
        } catch (RuntimeException e) {
            auditoria.registrarChave(NfceTipoAuditoria.CONSULTA_SEFAZ, chaveRef, null, null,
                    false, null, e.getMessage(), "API");
            throw e;
        }
    }

    private Map<String, Object> consultarNaSefaz(String chave) {
        chave = NfceChaveUtil.normalizar(chave);
        if (!NfceChaveUtil.isValida(chave)) throw new IllegalArgumentException("Chave de acesso inválida: " + chave);
        ConfiguracoesNfe config = sefazConfig.getConfigSefaz();
        try {
            TRetConsSitNFe r = Nfe.consultaXml(config, chave, DocumentoEnum.NFCE);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("chave", chave);
            m.put("cStat", r.getCStat());
            m.put("xMotivo", r.getXMotivo());
            // Protocol and receipt time appear only when the reply carries protNFe with infProt,
            // so callers must check for these keys.
            if (r.getProtNFe() != null && r.getProtNFe().getInfProt() != null) {
                m.put("protocolo", r.getProtNFe().getInfProt().getNProt());
                m.put("dhRecbto", String.valueOf(r.getProtNFe().getInfProt().getDhRecbto()));
            }
            return m;
        } catch (Exception e) {
            throw falhaSefaz("consultar a NFC-e", e);
        }
    }

    /** Grava eventos ligados a uma NFC-e (cancelamento) — entidade ou só a chave. */
    private void auditarEvento(NfceTipoAuditoria tipo, NfceDocumento doc, String chave,
                               boolean ok, String cStat, String msg) {
        // With an entity, the audit is linked to it; otherwise only the key string is stored,
        // which can be null or invalid when validation failed.
        if (doc != null) {
            auditoria.registrar(tipo, doc, ok, cStat, msg, "API");
        } else {
            auditoria.registrarChave(tipo, chave, null, null, ok, cStat, msg, "API");
        }
    }

    // ---------- Utilitários ----------

    private static void validarJustificativa(String justificativa) {
        // Limits apply to the trimmed text, so 20 characters with 6 of them spaces (14 after
        // trimming) are rejected. The trimmed text is also what gets sent.
        if (justificativa == null || justificativa.trim().length() < 15 || justificativa.trim().length() > 255) {
            throw new IllegalArgumentException("A justificativa deve ter entre 15 e 255 caracteres.");
        }
    }

    /** Converte a exceção da comunicação com a SEFAZ na mensagem compreensível. */
    private static RuntimeException falhaSefaz(String acao, Exception e) {
        // Always returns, never throws, an IllegalStateException; the callers throw it.
        // Communication failures get a distinct "Sem comunicação" prefix.
        String msg = NfceFalhaUtil.mensagemCompleta(e);
        if (NfceFalhaUtil.isFalhaComunicacao(e)) {
            return new IllegalStateException("Sem comunicação com a SEFAZ ao " + acao + ": " + msg, e);
        }
        return new IllegalStateException("Erro ao " + acao + ": " + msg, e);
    }

    private static Map<String, Object> resultado(boolean sucesso, String cStat, String xMotivo,
                                                 String protocolo, String xml) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sucesso", sucesso);
        m.put("cStat", cStat);
        m.put("xMotivo", xMotivo);
        // sucesso, cStat and xMotivo are always present, though cStat and xMotivo can be null.
        // protocolo and xml are left out when null, so callers test whether the keys exist.
        if (protocolo != null) m.put("protocolo", protocolo);
        if (xml != null) m.put("xml", xml);
        return m;
    }
}
