/*
 * Takes one NFC-e document from its received XML to a final status. processar reads and
 * pre-validates the XML, then signs and transmits it. It maps the classified Resultado to
 * authorized, rejected, error or offline contingency. Every outcome goes through a pair of steps:
 * the document is saved through the repository, and auditar records the event; authorized and
 * contingency XMLs are also written to folders through arquivos. The shared NfceContingenciaEstado
 * is switched on by a communication failure and off when SEFAZ answers a retransmission. While
 * that flag and automatic contingency are both on, processar emits offline without contacting
 * SEFAZ.
 */
package br.com.garvotor.equipamentos.nfce.service;

import br.com.swconsultoria.nfe.Nfe;
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.enuns.DocumentoEnum;
import br.com.swconsultoria.nfe.dom.enuns.ServicosEnum;
import br.com.swconsultoria.nfe.schema_4.consReciNFe.TRetConsReciNFe;
import br.com.swconsultoria.nfe.schema_4.consSitNFe.TRetConsSitNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnviNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TProtNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TRetEnviNFe;
import br.com.swconsultoria.nfe.util.NFCeUtil;
import br.com.swconsultoria.nfe.util.WebServiceUtil;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfce;
import br.com.garvotor.equipamentos.nfce.model.NfceDocumento;
import br.com.garvotor.equipamentos.nfce.model.NfceStatus;
import br.com.garvotor.equipamentos.nfce.model.NfceTipoAuditoria;
import br.com.garvotor.equipamentos.nfce.repository.NfceDocumentoRepository;
import br.com.garvotor.equipamentos.nfce.util.NfceChaveUtil;
import br.com.garvotor.equipamentos.nfce.util.NfceFalhaUtil;
import br.com.garvotor.equipamentos.nfce.util.NfceXmlUtil;

import java.time.LocalDateTime;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Orquestra a emissão de uma NFC-e: validar, assinar, transmitir e classificar o resultado,
 * incluindo o tratamento da contingência offline.
 *
 * <h3>Contingência</h3>
 * <ul>
 *   <li>Falha de comunicação com {@code tpEmis=1} e contingência automática ligada → troca
 *       {@code tpEmis} para {@code 9}, grava {@code dhCont}/{@code xJust}, assina de novo e
 *       imprime o DANFE na hora.</li>
 *   <li>Nota já recebida com {@code tpEmis=9} → emitida offline direto.</li>
 *   <li>{@link #retransmitirContingencia(NfceDocumento)} reenvia o {@code XmlEnvio} já assinado,
 *       sem nova assinatura.</li>
 * </ul>
 */
@Service
public class NfceEmissaoService {

    private static final Logger log = LoggerFactory.getLogger(NfceEmissaoService.class);

    /** Quantas vezes consultar o recibo (1 s entre cada) antes de desistir. */
    private static final int TENTATIVAS_CONSULTA_RECIBO = 10;

    private final NfceSefazConfigService sefazConfig;
    private final NfceDocumentoRepository repository;
    private final NfceArquivoService arquivos;
    private final NfceImpressaoService impressao;
    /**
     * Contingency flag shared with other callers: ativar on a communication failure, desativar
     * when SEFAZ answers a retransmission, and isAtiva is read by processar to skip transmission.
     */
    private final NfceContingenciaEstado contingencia;
    /**
     * May be null; auditar checks it before each use, so the service works without auditing.
     */
    private final NfceAuditoriaService auditoria;

    public NfceEmissaoService(NfceSefazConfigService sefazConfig,
                              NfceDocumentoRepository repository,
                              NfceArquivoService arquivos,
                              NfceImpressaoService impressao,
                              NfceContingenciaEstado contingencia,
                              NfceAuditoriaService auditoria) {
        this.sefazConfig = sefazConfig;
        this.repository = repository;
        this.arquivos = arquivos;
        this.impressao = impressao;
        this.contingencia = contingencia;
        this.auditoria = auditoria;
    }

    /** Emite uma NFC-e recebida. Toda saída vira {@link NfceStatus} no documento. */
    public void processar(NfceDocumento doc) {
        // Status and attempt counter are saved before any work, so a document that stops mid-flow
        // stays visible as PROCESSANDO with its attempt counted.
        doc.setStatus(NfceStatus.PROCESSANDO);
        doc.setTentativas(doc.getTentativas() + 1);
        repository.save(doc);

        // Read outside the try below, so an exception here leaves processar instead of ending the
        // document with ERRO.
        ConfiguracaoNfce cfg = sefazConfig.getConfiguracao();
        final ConfiguracoesNfe config;
        final TEnviNFe enviNFe;
        try {
            config = sefazConfig.getConfigSefaz();
            // The lot id comes from the document id (see idLote), so the same document always uses
            // the same idLote.
            enviNFe = NfceXmlUtil.lerParaEnvio(doc.getXmlRecebido(), idLote(doc));
            // Throws IllegalArgumentException on mismatch, which the catch below turns into a
            // final ERRO with the exception message.
            validarConteudo(enviNFe, cfg, config);
        } catch (RuntimeException e) {
            // Configuração ou XML inválidos: erro definitivo — não há o que reprocessar.
            finalizarComErro(doc, e.getMessage());
            return;
        }

        // validarConteudo has already checked that this value matches the tpEmis digit inside the
        // access key.
        String tpEmis = ide(enviNFe).getTpEmis();
        // An XML that arrives as tpEmis=9 is only re-signed offline, with converter false, so its
        // dhCont and xJust must already be present.
        if ("9".equals(tpEmis)) {
            emitirEmContingencia(doc, enviNFe, config, cfg, false);
            return;
        }
        // Only 1 and 9 get past this point; any other value, such as 2, ends the document with
        // ERRO and no transmission.
        if (!"1".equals(tpEmis)) {
            finalizarComErro(doc, "Tipo de emissão (tpEmis) " + tpEmis + " não suportado. Use 1 (normal) ou 9 (offline).");
            return;
        }

        // Já se sabe que a SEFAZ está fora: não tentar de novo.
        if (contingencia.isAtiva() && cfg.isContingenciaAutomatica()) {
            log.info("NFC-e {}: motor em contingência — emitindo offline sem tentar a SEFAZ.", doc.getNumero());
            // converter is true because this XML still carries tpEmis=1 and a tpEmis=1 key.
            emitirEmContingencia(doc, enviNFe, config, cfg, true);
            return;
        }

        final TEnviNFe assinado;
        try {
            // Signs the online version (emContingencia false), so the QR Code uses the online
            // formula.
            assinado = assinar(enviNFe, config, cfg, false);
        } catch (Exception e) {
            finalizarComErro(doc, "Falha ao assinar a NFC-e: " + NfceFalhaUtil.mensagemCompleta(e));
            return;
        }
        // The signed XML and key are saved before transmission; the FALHA_COMUNICACAO branch
        // copies this XmlEnvio into XmlEnvioOnline.
        doc.setXmlEnvio(NfceXmlUtil.paraXml(assinado));
        doc.setChave(chave(assinado));
        repository.save(doc);

        log.info("NFC-e {} série {}: transmitindo para a SEFAZ (chave {})", doc.getNumero(), doc.getSerie(), doc.getChave());
        // transmitir catches Exception and turns it into a Resultado, so this switch handles the
        // failure cases.
        Resultado r = transmitir(config, assinado);
        switch (r.tipo) {
            case AUTORIZADA:
                autorizar(doc, assinado, r);
                break;
            case REJEITADA:
                rejeitar(doc, r.cStat, r.xMotivo);
                break;
            case FALHA_COMUNICACAO:
                if (cfg.isContingenciaAutomatica()) {
                    // Marks SEFAZ as down, with the failure text as reason; later calls to
                    // processar then go straight to contingency while automatic contingency stays
                    // on.
                    contingencia.ativar(r.xMotivo);
                    // tentarAutorizacaoOnlineAnterior needs this online XML after a 539 rejection,
                    // in case the online attempt was in fact authorized.
                    doc.setXmlEnvioOnline(doc.getXmlEnvio());  // a chave original entra na consulta de recuperação
                    // The received XML is parsed again instead of reusing enviNFe, because assinar
                    // cleared Signature and infNFeSupl on that object; the fresh copy still has
                    // tpEmis=1 for the conversion.
                    emitirEmContingencia(doc, NfceXmlUtil.lerParaEnvio(doc.getXmlRecebido(), idLote(doc)), config, cfg, true);
                } else {
                    finalizarComErro(doc, "Sem comunicação com a SEFAZ (contingência automática desligada): " + r.xMotivo);
                }
                break;
            case ERRO:
            default:
                finalizarComErro(doc, r.xMotivo);
                break;
        }
    }

    /** Resultado de uma tentativa de retransmitir uma nota emitida em contingência. */
    public enum Retransmissao { RESPONDEU, SEM_COMUNICACAO, ERRO }

    /**
     * Reenvia a nota emitida em contingência usando o {@code XmlEnvio} já assinado,
     * sem nova assinatura.
     */
    public Retransmissao retransmitirContingencia(NfceDocumento doc) {
        // A configuration failure here returns SEM_COMUNICACAO before the attempt counter is
        // touched, and the document is not saved.
        final ConfiguracoesNfe config;
        try {
            config = sefazConfig.getConfigSefaz();
        } catch (RuntimeException e) {
            log.error("NFC-e {} em contingência: não foi possível preparar a retransmissão: {}", doc.getChave(), e.getMessage());
            return Retransmissao.SEM_COMUNICACAO;
        }

        // The stored signed XML is sent as it is, so the key and QR Code stay the ones saved at
        // emission.
        TEnviNFe enviNFe = NfceXmlUtil.lerEnvio(doc.getXmlEnvio());
        // The incremented counter is saved by each branch below, through autorizar, rejeitar or
        // the explicit saves.
        doc.setTentativas(doc.getTentativas() + 1);
        log.info("NFC-e {}: retransmitindo nota emitida em contingência (tentativa {})", doc.getChave(), doc.getTentativas());

        Resultado r = transmitir(config, enviNFe);
        switch (r.tipo) {
            case AUTORIZADA:
                // SEFAZ answered, so the shared contingency flag is cleared before the document is
                // authorized.
                contingencia.desativar();
                autorizar(doc, enviNFe, r);
                return Retransmissao.RESPONDEU;
            case REJEITADA:
                contingencia.desativar();  // a SEFAZ respondeu — rejeição não é falha de comunicação
                // 539: a tentativa original (tpEmis=1) pode ter sido autorizada antes do corte
                if ("539".equals(r.cStat) && tentarAutorizacaoOnlineAnterior(doc, config)) {
                    return Retransmissao.RESPONDEU;
                }
                log.error("NFC-e {} emitida em CONTINGÊNCIA foi REJEITADA na retransmissão: {} - {}. "
                        + "O DANFE já foi entregue ao consumidor — corrija e reemita.", doc.getChave(), r.cStat, r.xMotivo);
                // The document leaves CONTINGENCIA for REJEITADA; the contingency XML file written
                // at emission is not removed on this path.
                rejeitar(doc, r.cStat, r.xMotivo);
                return Retransmissao.RESPONDEU;
            case FALHA_COMUNICACAO:
                // Calling ativar again keeps the flag on and passes the latest failure text.
                contingencia.ativar(r.xMotivo);  // a SEFAZ segue sem responder: mantém a contingência ativa
                // Status is not changed, so the document stays in CONTINGENCIA and can be retried;
                // only the message and the counter are saved.
                doc.setXMotivo("Emitida em contingência; aguardando SEFAZ. Última falha: " + r.xMotivo);
                repository.save(doc);
                auditar(NfceTipoAuditoria.RETRANSMISSAO_CONTINGENCIA, doc, false, null, "Tentativa " + doc.getTentativas() + " sem comunicação: " + r.xMotivo);
                return Retransmissao.SEM_COMUNICACAO;
            case ERRO:
            default:
                // Unlike a communication failure, this path leaves the shared contingency flag as
                // it was.
                doc.setXMotivo("Emitida em contingência; falha na retransmissão: " + r.xMotivo);
                repository.save(doc);
                auditar(NfceTipoAuditoria.RETRANSMISSAO_CONTINGENCIA, doc, false, null, "Tentativa " + doc.getTentativas() + ": " + r.xMotivo);
                return Retransmissao.ERRO;
        }
    }

    /**
     * Após a rejeição 539, verifica se a tentativa online anterior (chave original) já estava
     * autorizada e, nesse caso, adota-a no lugar da contingência. Devolve {@code true} se adotou.
     */
    private boolean tentarAutorizacaoOnlineAnterior(NfceDocumento doc, ConfiguracoesNfe config) {
        // Returns false when there is no online XML, no original key, or the original key equals
        // the current one, since then there is no separate online attempt to look up.
        if (doc.getXmlEnvioOnline() == null || doc.getChaveOriginal() == null
                || doc.getChaveOriginal().equals(doc.getChave())) {
            return false;
        }
        try {
            // Queries SEFAZ by the original (tpEmis=1) key, not the contingency key that was just
            // rejected.
            TRetConsSitNFe sit = Nfe.consultaXml(config, doc.getChaveOriginal(), DocumentoEnum.NFCE);
            // Only cStat 100 or 150 with a protocol counts; anything else makes the caller reject
            // the contingency note.
            if (!isAutorizado(sit.getCStat()) || sit.getProtNFe() == null) {
                return false;
            }
            log.warn("NFC-e {}: a tentativa online (chave {}) já estava autorizada — adotando-a no lugar da contingência.",
                    doc.getChave(), doc.getChaveOriginal());
            // Descarta o XML de contingência: vale a nota autorizada online.
            arquivos.remover("Contingencia", doc.getDataEmissao(), nomeXml(doc.getChave()));
            TEnviNFe online = NfceXmlUtil.lerEnvio(doc.getXmlEnvioOnline());
            doc.setXmlEnvio(doc.getXmlEnvioOnline());
            doc.setChave(doc.getChaveOriginal());
            // Status is left as CONTINGENCIA, so autorizar treats this as a retransmission and
            // does not print a second DANFE.
            doc.setContingencia(false);
            // The protocol from the query is wrapped like a normal authorization; dhRecbto is
            // converted with String.valueOf.
            Resultado r = Resultado.autorizada(sit.getProtNFe(),
                    sit.getProtNFe().getInfProt().getCStat(),
                    sit.getProtNFe().getInfProt().getXMotivo(),
                    sit.getProtNFe().getInfProt().getNProt(),
                    String.valueOf(sit.getProtNFe().getInfProt().getDhRecbto()));
            autorizar(doc, online, r);
            return true;
        } catch (Exception e) {
            log.warn("NFC-e {}: falha ao consultar a chave original {}: {}",
                    doc.getChave(), doc.getChaveOriginal(), NfceFalhaUtil.mensagemCompleta(e));
            return false;
        }
    }

    /**
     * Gera (quando necessário), assina e grava a NFC-e em contingência offline, imprimindo o
     * DANFE se pedido.
     *
     * @param converter {@code true} quando o XML foi recebido com tpEmis=1 e precisa virar tpEmis=9;
     *                  {@code false} quando já veio em contingência (tpEmis=9).
     */
    private void emitirEmContingencia(NfceDocumento doc, TEnviNFe enviNFe, ConfiguracoesNfe config,
                                      ConfiguracaoNfce cfg, boolean converter) {
        // ide is changed in place on enviNFe, so the changes below are part of what assinar signs.
        TNFe.InfNFe.Ide ide = ide(enviNFe);
        try {
            if (converter) {
                // The new key is built from the current key before the ide fields change.
                String novaChave = NfceChaveUtil.comTipoEmissao(chave(enviNFe), '9');
                ide.setTpEmis("9");
                // dhCont is taken from dhEmi, so the contingency start matches the emission time.
                ide.setDhCont(ide.getDhEmi());  // entrada em contingência = data de emissão
                ide.setXJust(justificativa(cfg));
                // The character from index 43 of the new key becomes cDV; for a 44-digit key that
                // is its last digit.
                ide.setCDV(novaChave.substring(43));
                // Updating Id keeps chave(enviNFe), and so doc.getChave(), in line with the
                // converted tpEmis.
                enviNFe.getNFe().get(0).getInfNFe().setId("NFe" + novaChave);
            } else if (vazio(ide.getDhCont()) || vazio(ide.getXJust())) {
                finalizarComErro(doc, "NFC-e com tpEmis=9 deve informar dhCont e xJust.");
                return;
            }
            // Assina a versão de contingência e gera o QR Code correspondente.
            TEnviNFe assinado = assinar(enviNFe, config, cfg, true);
            doc.setXmlEnvio(NfceXmlUtil.paraXml(assinado));
            doc.setChave(chave(assinado));
        } catch (Exception e) {
            finalizarComErro(doc, "Falha ao gerar a NFC-e em contingência: " + NfceFalhaUtil.mensagemCompleta(e));
            return;
        }

        doc.setContingencia(true);
        doc.setDataContingencia(LocalDateTime.now());
        doc.setStatus(NfceStatus.CONTINGENCIA);
        // cStat is cleared because no SEFAZ status exists for an offline emission.
        doc.setCStat(null);
        doc.setXMotivo("Emitida em contingência offline — será transmitida automaticamente quando a SEFAZ responder.");
        repository.save(doc);

        // Cópia em pasta enquanto a nota aguarda a SEFAZ.
        arquivos.gravar("Contingencia", doc.getDataEmissao(), nomeXml(doc.getChave()), NfceXmlUtil.extrairNFe(doc.getXmlEnvio()));

        log.warn("NFC-e {} série {} emitida em CONTINGÊNCIA (chave {})", doc.getNumero(), doc.getSerie(), doc.getChave());
        // The converted message quotes the original key held on the document.
        auditar(NfceTipoAuditoria.CONTINGENCIA_EMITIDA, doc, true, null,
                converter ? "Chave original " + doc.getChaveOriginal() + " convertida para tpEmis=9."
                        : "XML recebido já em contingência (tpEmis=9).");

        if (doc.isImprimir()) {
            // Math.max makes a configured value of 0 or less still print one copy; a value of 2
            // prints 2.
            imprimirSemFalhar(doc, Math.max(1, cfg.getViasContingencia()));
        }
    }

    /** Justificativa da contingência (xJust): obrigatória 15..256 quando tpEmis=9. */
    private static String justificativa(ConfiguracaoNfce cfg) {
        // A configured text shorter than 15 characters after trimming, or null, is replaced by the
        // fixed default.
        String j = cfg.getJustificativaContingencia();
        if (j == null || j.trim().length() < 15) {
            j = "SEM COMUNICACAO COM A SEFAZ - EMISSAO EM CONTINGENCIA OFFLINE";
        }
        // Texts longer than 256 are cut to their first 256 characters; shorter ones are returned
        // trimmed.
        return j.length() > 256 ? j.substring(0, 256) : j.trim();
    }

    // ===== Assinatura e QR Code =================================================

    /** Assina o lote pela lib e preenche o infNFeSupl (QR Code e URL de consulta). */
    TEnviNFe assinar(TEnviNFe enviNFe, ConfiguracoesNfe config, ConfiguracaoNfce cfg,
                     boolean emContingencia) throws Exception {
        // This is the object inside the caller's enviNFe, so the two clears below change the
        // caller's tree too.
        TNFe nfeOriginal = enviNFe.getNFe().get(0);
        // Remove assinatura e QR Code anteriores antes de reassinar.
        nfeOriginal.setSignature(null);
        nfeOriginal.setInfNFeSupl(null);
        // The library builds and signs the lot, validating against the schema only when the
        // configuration asks for it.
        TEnviNFe assinado = Nfe.montaNfe(config, enviNFe, cfg.isValidarSchema());
        TNFe nfe = assinado.getNFe().get(0);

        // Drops the three-character NFe prefix of Id to get the bare key for the QR Code.
        String chave = nfe.getInfNFe().getId().substring(3);
        String ambiente = config.getAmbiente().getCodigo();
        String urlQrCode = WebServiceUtil.getUrl(config, DocumentoEnum.NFCE, ServicosEnum.URL_QRCODE);

        String qrCode;
        // Version 3 QR Codes use the certificate for contingency and need no CSC; the other
        // branches use idToken and CSC.
        if (cfg.getVersaoQrCode() == 3) {
            if (emContingencia) {
                // Identificação do destinatário: 1 = CNPJ, 2 = CPF, 3 = estrangeiro.
                TNFe.InfNFe.Dest dest = nfe.getInfNFe().getDest();
                String tpDest = null;
                String identDest = null;
                if (dest != null) {
                    if (!vazio(dest.getCNPJ())) {
                        tpDest = "1";
                        identDest = dest.getCNPJ();
                    } else if (!vazio(dest.getCPF())) {
                        tpDest = "2";
                        identDest = dest.getCPF();
                    } else if (!vazio(dest.getIdEstrangeiro())) {
                        tpDest = "3";
                        identDest = dest.getIdEstrangeiro();
                    }
                }
                qrCode = NFCeUtil.getCodeQRCodeContingenciaV3(chave, ambiente, nfe.getInfNFe().getIde().getDhEmi(),
                        nfe.getInfNFe().getTotal().getICMSTot().getVNF(), tpDest, identDest, urlQrCode,
                        config.getCertificado());
            } else {
                qrCode = NFCeUtil.getCodeQRCodeV3(chave, ambiente, urlQrCode);
            }
        } else if (emContingencia) {
            // getCodeQRCodeContingencia exige o digest do <Signature>.
            String digest = Base64.getEncoder().encodeToString(
                    nfe.getSignature().getSignedInfo().getReference().getDigestValue());
            TNFe.InfNFe infNFe = nfe.getInfNFe();
            qrCode = NFCeUtil.getCodeQRCodeContingencia(
                    chave, ambiente,
                    infNFe.getIde().getDhEmi(),
                    infNFe.getTotal().getICMSTot().getVNF(),
                    digest, cfg.getIdToken(), cfg.getCsc(), urlQrCode);
        } else {
            qrCode = NFCeUtil.getCodeQRCode(chave, ambiente, cfg.getIdToken(), cfg.getCsc(), urlQrCode);
        }
        // A new infNFeSupl is attached to the signed NFe, replacing the null set before signing.
        TNFe.InfNFeSupl supl = new TNFe.InfNFeSupl();
        supl.setQrCode(qrCode);
        supl.setUrlChave(WebServiceUtil.getUrl(config, DocumentoEnum.NFCE, ServicosEnum.URL_CONSULTANFCE));
        nfe.setInfNFeSupl(supl);
        return assinado;
    }

    // ===== Transmissão e classificação ==========================================

    /** Envia o lote e classifica a resposta. Nunca lança: sempre devolve um {@link Resultado}. */
    Resultado transmitir(ConfiguracoesNfe config, TEnviNFe enviNFe) {
        try {
            // A library exception lands in the catch below and is classified as a communication
            // failure or an error.
            TRetEnviNFe ret = Nfe.enviarNfe(config, enviNFe, DocumentoEnum.NFCE);
            // cStat 103 means the lot was queued, so the result comes from polling the receipt.
            if ("103".equals(ret.getCStat())) {
                return consultarRecibo(config, ret.getInfRec().getNRec());
            }
            // Without a protocol, the lot-level cStat decides: codes that NfceFalhaUtil marks as
            // service unavailable become a failure, and any other becomes a rejection.
            if (ret.getProtNFe() == null || ret.getProtNFe().getInfProt() == null) {
                // Sem protocolo: serviço indisponível vira falha; o resto, rejeição.
                if (NfceFalhaUtil.isServicoIndisponivel(ret.getCStat())) {
                    return Resultado.falha(ret.getCStat() + " - " + ret.getXMotivo());
                }
                return Resultado.rejeitada(ret.getCStat(), ret.getXMotivo());
            }
            TProtNFe.InfProt inf = ret.getProtNFe().getInfProt();
            // enviNFe is passed so that a 204 duplicate can be looked up by its key.
            return classificar(config, enviNFe, ret.getProtNFe(), inf.getCStat(), inf.getXMotivo(),
                    inf.getNProt(), inf.getDhRecbto());
        } catch (Exception e) {
            String msg = NfceFalhaUtil.mensagemCompleta(e);
            // A communication failure lets processar switch to contingency; any other exception
            // ends as ERRO.
            if (NfceFalhaUtil.isFalhaComunicacao(e)) {
                log.warn("Falha de comunicação com a SEFAZ: {}", msg);
                return Resultado.falha(msg);
            }
            log.error("Erro ao transmitir NFC-e: {}", msg, e);
            return Resultado.erro(msg);
        }
    }

    /** Consulta o recibo até sair do 105 (lote em processamento). */
    private Resultado consultarRecibo(ConfiguracoesNfe config, String nRec) throws Exception {
        // Stays null only if the loop never completes a query; the guard below relies on that.
        TRetConsReciNFe rc = null;
        // Waits 1 s before each query, so with 10 tries the loop sleeps about 10 s at most before
        // giving up.
        for (int i = 0; i < TENTATIVAS_CONSULTA_RECIBO; i++) {
            // An interruption propagates through throws Exception and is classified in
            // transmitir's catch.
            Thread.sleep(1000L);
            rc = Nfe.consultaRecibo(config, nRec, DocumentoEnum.NFCE);
            // Any answer other than 105 ends the polling, whether it is a result or an error code.
            if (!"105".equals(rc.getCStat())) {
                break;
            }
        }
        if (rc != null && !"105".equals(rc.getCStat())) {
            if (rc.getProtNFe() != null && !rc.getProtNFe().isEmpty()) {
                // Fully qualified because the receipt schema's TProtNFe is a different type from
                // the imported enviNFe one.
                br.com.swconsultoria.nfe.schema_4.consReciNFe.TProtNFe prot = rc.getProtNFe().get(0);
                // enviNFe is null here, so classificar cannot recover a 204 duplicate on the
                // receipt path.
                return classificar(config, null, prot, prot.getInfProt().getCStat(), prot.getInfProt().getXMotivo(),
                        prot.getInfProt().getNProt(), prot.getInfProt().getDhRecbto());
            }
            if (NfceFalhaUtil.isServicoIndisponivel(rc.getCStat())) {
                return Resultado.falha(rc.getCStat() + " - " + rc.getXMotivo());
            }
            return Resultado.rejeitada(rc.getCStat(), rc.getXMotivo());
        }
        // Ainda em processamento: segue o fluxo de falha de comunicação.
        return Resultado.falha("Lote " + nRec + " ainda em processamento na SEFAZ.");
    }

    /** Classifica o cStat: só 100/150 autoriza. */
    private Resultado classificar(ConfiguracoesNfe config, TEnviNFe enviNFe, Object prot,
                                  String cStat, String xMotivo, String nProt, String dhRecbto) {
        // prot is an Object because it may come from the send, the receipt or a query, each of a
        // different schema type.
        if (isAutorizado(cStat)) {
            return Resultado.autorizada(prot, cStat, xMotivo, nProt, dhRecbto);
        }
        // A service-unavailable cStat inside a protocol also counts as a communication failure,
        // not a rejection.
        if (NfceFalhaUtil.isServicoIndisponivel(cStat)) {
            return Resultado.falha(cStat + " - " + xMotivo);
        }
        // 204 (duplicidade): a chave já foi enviada antes; consulta e recupera a autorização original.
        if ("204".equals(cStat) && enviNFe != null) {
            try {
                TRetConsSitNFe sit = Nfe.consultaXml(config, chave(enviNFe), DocumentoEnum.NFCE);
                if (isAutorizado(sit.getCStat()) && sit.getProtNFe() != null) {
                    log.info("NFC-e {}: duplicidade — recuperado o protocolo da autorização anterior.", chave(enviNFe));
                    return Resultado.autorizada(sit.getProtNFe(), sit.getProtNFe().getInfProt().getCStat(),
                            sit.getProtNFe().getInfProt().getXMotivo(),
                            sit.getProtNFe().getInfProt().getNProt(),
                            String.valueOf(sit.getProtNFe().getInfProt().getDhRecbto()));
                }
            } catch (Exception e) {
                log.warn("Falha ao consultar a chave em duplicidade: {}", NfceFalhaUtil.mensagemCompleta(e));
            }
        }
        // Every other code, including a 204 that could not be recovered, is returned as a
        // rejection.
        return Resultado.rejeitada(cStat, xMotivo);
    }

    /** Nota AUTORIZADA (ou recuperada por duplicidade): monta o nfeProc e arquiva. */
    private void autorizar(NfceDocumento doc, TEnviNFe enviNFe, Resultado r) {
        String nfeProc;
        try {
            // If building nfeProc fails, the note is still recorded as AUTORIZADA with
            // XmlAutorizado null.
            nfeProc = XmlNfeUtil.criaNfeProc(enviNFe, r.protocolo);
        } catch (Exception e) {
            // A nota segue autorizada mesmo sem o nfeProc; só registra a falha.
            log.error("NFC-e {} autorizada (prot. {}), mas falhou ao montar o nfeProc: {}",
                    doc.getChave(), r.nProt, NfceFalhaUtil.mensagemCompleta(e), e);
            nfeProc = null;
        }

        // Read before the status is overwritten; it decides printing and cleanup below.
        boolean eraContingencia = doc.getStatus() == NfceStatus.CONTINGENCIA;
        doc.setStatus(NfceStatus.AUTORIZADA);
        // The key is taken from the XML that was authorized, which after a 539 adoption is the
        // original online key.
        doc.setChave(chave(enviNFe));
        doc.setCStat(r.cStat);
        doc.setXMotivo(r.xMotivo);
        doc.setProtocolo(r.nProt);
        doc.setDataAutorizacao(r.dhRecbto);
        doc.setXmlAutorizado(nfeProc);
        repository.save(doc);

        log.info("NFC-e {} AUTORIZADA — protocolo {} ({} - {})", doc.getChave(), r.nProt, r.cStat, r.xMotivo);
        auditar(NfceTipoAuditoria.AUTORIZADA, doc, true, r.cStat, "Protocolo " + r.nProt + " - " + r.xMotivo
                + (eraContingencia ? " (retransmissão da contingência)" : ""));

        // gravado is true only when gravar returns non-null; with nfeProc null the result depends
        // on NfceArquivoService.
        boolean gravado = arquivos.gravar("Autorizadas", doc.getDataEmissao(), nomeXml(doc.getChave()), nfeProc) != null;
        if (eraContingencia) {
            // O DANFE de contingência já foi impresso na emissão.
            if (gravado) arquivos.remover("Contingencia", doc.getDataEmissao(), nomeXml(doc.getChave()));
        } else if (doc.isImprimir()) {
            // Online authorizations print one copy; contingency notes were printed at emission.
            imprimirSemFalhar(doc, 1);
        }
    }

    private void rejeitar(NfceDocumento doc, String cStat, String xMotivo) {
        // Key and XmlEnvio are kept, so the rejected document still shows what was sent.
        doc.setStatus(NfceStatus.REJEITADA);
        doc.setCStat(cStat);
        doc.setXMotivo(xMotivo);
        repository.save(doc);
        log.warn("NFC-e {} série {} REJEITADA: {} - {}", doc.getNumero(), doc.getSerie(), cStat, xMotivo);
        auditar(NfceTipoAuditoria.REJEITADA, doc, false, cStat, xMotivo);
    }

    private void finalizarComErro(NfceDocumento doc, String mensagem) {
        doc.setStatus(NfceStatus.ERRO);
        // cStat is cleared because the error did not come from a SEFAZ answer.
        doc.setCStat(null);
        doc.setXMotivo(mensagem);
        repository.save(doc);
        log.error("NFC-e {} série {} com ERRO: {}", doc.getNumero(), doc.getSerie(), mensagem);
        auditar(NfceTipoAuditoria.ERRO, doc, false, null, mensagem);
    }

    private void imprimirSemFalhar(NfceDocumento doc, int vias) {
        try {
            // Printing runs after the status is saved; its exceptions are logged and swallowed.
            impressao.imprimir(doc, vias, "FILA");
        } catch (Exception e) {
            // Falha de impressão não altera o status da nota.
            log.error("NFC-e {}: falha ao imprimir o DANFE: {}", doc.getChave(), e.getMessage(), e);
        }
    }

    private void auditar(NfceTipoAuditoria tipo, NfceDocumento doc, boolean sucesso, String cStat, String mensagem) {
        if (auditoria != null) {
            // Passes the same FILA label that the printing call uses.
            auditoria.registrar(tipo, doc, sucesso, cStat, mensagem, "FILA");
        }
    }

    // ===== Pré-validações ========================================================

    /** Regras que a SEFAZ rejeitaria de qualquer jeito — falhar antes poupa o ciclo. */
    private void validarConteudo(TEnviNFe enviNFe, ConfiguracaoNfce cfg, ConfiguracoesNfe config) {
        TNFe.InfNFe.Ide ide = ide(enviNFe);
        // The checks run in order and the first mismatch throws; processar turns it into ERRO.
        if (!"65".equals(ide.getMod())) {
            throw new IllegalArgumentException("Este motor emite somente NFC-e (modelo 65). Modelo recebido: " + ide.getMod());
        }
        // Compares the configured environment as text with tpAmb; for example, environment 2 must
        // meet tpAmb "2".
        if (!String.valueOf(cfg.getAmbiente()).equals(ide.getTpAmb())) {
            throw new IllegalArgumentException("Ambiente do XML (tpAmb=" + ide.getTpAmb()
                    + ") diferente do configurado no motor ("
                    + (cfg.isProducao() ? "1 - Produção" : "2 - Homologação") + ").");
        }
        // The XML cUF must equal the UF code of the SEFAZ configuration.
        if (!config.getEstado().getCodigoUF().equals(ide.getCUF())) {
            throw new IllegalArgumentException("UF do XML (cUF=" + ide.getCUF()
                    + ") diferente da configurada no motor (" + cfg.getUf() + ").");
        }
        String chave = chave(enviNFe);
        if (!NfceChaveUtil.isValida(chave)) {
            throw new IllegalArgumentException("Chave de acesso (atributo Id do infNFe) inválida: " + chave);
        }
        // Compares the key digit at POSICAO_TP_EMIS with tpEmis; a key carrying 1 with tpEmis 9 is
        // refused.
        if (chave.charAt(NfceChaveUtil.POSICAO_TP_EMIS) != ide.getTpEmis().charAt(0)) {
            throw new IllegalArgumentException("tpEmis da chave de acesso diferente do tpEmis do XML.");
        }
    }

    /** 100 autorizado, 150 autorizado fora de prazo. */
    static boolean isAutorizado(String cStat) {
        // Also used for duplicate recovery and for the 539 check, so these two codes are the only
        // ones treated as authorized anywhere in this class.
        return "100".equals(cStat) || "150".equals(cStat);
    }

    private static TNFe.InfNFe.Ide ide(TEnviNFe enviNFe) {
        // Only the first NFe of the lot is read; all methods here assume a single NFe per lot.
        return enviNFe.getNFe().get(0).getInfNFe().getIde();
    }

    /** Chave de acesso do lote, sem o prefixo {@code NFe} e já normalizada. */
    static String chave(TEnviNFe enviNFe) {
        return NfceChaveUtil.normalizar(enviNFe.getNFe().get(0).getInfNFe().getId());
    }

    /** idLote: apenas dígitos, até 15 — usa o id do documento. */
    private static String idLote(NfceDocumento doc) {
        // A document without an id uses "1"; an id longer than 15 digits keeps its last 15, for
        // example 12345678901234567 becomes 345678901234567.
        String id = String.valueOf(doc.getId() == null ? 1L : doc.getId());
        return id.length() > 15 ? id.substring(id.length() - 15) : id;
    }

    static String nomeXml(String chave) {
        // Builds NFCe<key>.xml; the same name is used to write and remove files in both folders.
        return "NFCe" + chave + ".xml";
    }

    private static boolean vazio(String s) {
        // Null and whitespace-only both count as empty.
        return s == null || s.trim().isEmpty();
    }

    /** Resultado da transmissão, já classificado. */
    static final class Resultado {
        /**
         * AUTORIZADA, REJEITADA, FALHA_COMUNICACAO and ERRO map to the switch cases in processar
         * and retransmitirContingencia.
         */
        enum Tipo { AUTORIZADA, REJEITADA, FALHA_COMUNICACAO, ERRO }

        final Tipo tipo;
        final String cStat;
        final String xMotivo;
        /**
         * Only an authorization fills protocolo, nProt and dhRecbto; autorizar needs protocolo to
         * build nfeProc.
         */
        final Object protocolo;  // protNFe do envio, do recibo ou da consulta
        final String nProt;
        final String dhRecbto;

        private Resultado(Tipo tipo, String cStat, String xMotivo, Object protocolo, String nProt, String dhRecbto) {
            this.tipo = tipo;
            this.cStat = cStat;
            this.xMotivo = xMotivo;
            this.protocolo = protocolo;
            this.nProt = nProt;
            this.dhRecbto = dhRecbto;
        }

        static Resultado autorizada(Object prot, String cStat, String xMotivo, String nProt, String dhRecbto) {
            return new Resultado(Tipo.AUTORIZADA, cStat, xMotivo, prot, nProt, dhRecbto);
        }

        static Resultado rejeitada(String cStat, String xMotivo) {
            return new Resultado(Tipo.REJEITADA, cStat, xMotivo, null, null, null);
        }

        /**
         * Failure and error carry only a message in xMotivo, with a null cStat; processar passes a
         * failure's message to contingencia.ativar.
         */
        static Resultado falha(String motivo) {
            return new Resultado(Tipo.FALHA_COMUNICACAO, null, motivo, null, null, null);
        }

        static Resultado erro(String motivo) {
            return new Resultado(Tipo.ERRO, null, motivo, null, null, null);
        }
    }
}
