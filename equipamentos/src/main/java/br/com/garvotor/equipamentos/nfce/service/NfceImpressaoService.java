/*
 * Builds the DANFE for an NFC-e as ESC/POS bytes and sends them to the configured printer
 * destination, recording every print attempt in the audit log. imprimir reads the configuration
 * once, then for each copy calls gerar, which parses the signed XML and fills a Situacao from the
 * document's stored state. If any copy fails, a failed audit entry is written and the exception is
 * rethrown, so copies already sent stay printed and later ones are skipped.
 */
package br.com.garvotor.equipamentos.nfce.service;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfce;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfceManager;
import br.com.garvotor.equipamentos.nfce.impressao.DanfeNfceEscPos;
import br.com.garvotor.equipamentos.nfce.model.NfceDocumento;
import br.com.garvotor.equipamentos.nfce.model.NfceStatus;
import br.com.garvotor.equipamentos.nfce.model.NfceTipoAuditoria;
import br.com.garvotor.equipamentos.nfce.util.NfceXmlUtil;
import br.com.garvotor.equipamentos.service.ImpressoraService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Impressão do DANFE NFC-e via {@link ImpressoraService}, respeitando o destino
 * configurado.
 */
@Service
public class NfceImpressaoService {

    private static final Logger log = LoggerFactory.getLogger(NfceImpressaoService.class);

    private final ImpressoraService impressoraService;
    private final ConfiguracaoNfceManager configManager;
    private final NfceAuditoriaService auditoria;

    public NfceImpressaoService(ImpressoraService impressoraService,
                                 ConfiguracaoNfceManager configManager,
                                 NfceAuditoriaService auditoria) {
        this.impressoraService = impressoraService;
        this.configManager = configManager;
        this.auditoria = auditoria;
    }

    /**
     * Imprime via {@link ImpressoraService}. Com {@code vias = 2} gera duas
     * ESC/POS (consumidor + estabelecimento) na ordem.
     *
     * @param origem origem registrada na auditoria.
     */
    public void imprimir(NfceDocumento doc, int vias, String origem) throws Exception {
        // Read once so that all copies of one call use the same destination and column width.
        ConfiguracaoNfce cfg = configManager.getConfiguracao();
        try {
            // Zero or negative vias still prints one copy; for example vias=0 loops once, and the
            // label below stays null because vias > 1 is false.
            for (int i = 1; i <= Math.max(1, vias); i++) {
                // Only the first copy is the consumer's; with vias=3, copies 2 and 3 are both
                // labelled as the establishment's.
                String via = vias > 1 ? (i == 1 ? "Via do Consumidor" : "Via do Estabelecimento") : null;
                byte[] escPos = gerar(doc, via, cfg.getColunas());
                impressoraService.imprimirBytesPorDestino(cfg.getImpressoraDestino(), escPos);
            }
        } catch (Exception e) {
            auditoria.registrar(NfceTipoAuditoria.IMPRESSAO, doc, false, null,
                    "Falha ao imprimir no destino '" + cfg.getImpressoraDestino() + "': " + e.getMessage(), origem);
            // The success entry below is written only when every copy was sent without an
            // exception.
            throw e;
        }
        auditoria.registrar(NfceTipoAuditoria.IMPRESSAO, doc, true, null,
                Math.max(1, vias) + " via(s) no destino '" + cfg.getImpressoraDestino() + "'", origem);
        log.info("DANFE NFC-e {} impresso ({} via(s)) no destino '{}'",
                doc.getChave(), Math.max(1, vias), cfg.getImpressoraDestino());
    }

    /**
     * Gera a ESC/POS a partir do XML assinado + estado capturado do retorno.
     */
    public byte[] gerar(NfceDocumento doc, String via, int colunas) {
        // Printing needs the signed XML; a document that has not been signed cannot be printed.
        if (doc.getXmlEnvio() == null) {
            throw new IllegalStateException(
                    "NFC-e ainda não assinada (situação " + doc.getStatus() + ") — nada para imprimir.");
        }
        TNFe nfe = NfceXmlUtil.lerEnvio(doc.getXmlEnvio()).getNFe().get(0);
        DanfeNfceEscPos.Situacao sit = new DanfeNfceEscPos.Situacao();
        // The protocol is printed only for authorized or cancelled notes; any other status prints
        // without one, even if a protocol is stored.
        sit.protocolo = (doc.getStatus() == NfceStatus.AUTORIZADA || doc.getStatus() == NfceStatus.CANCELADA)
                ? doc.getProtocolo() : null;
        sit.dataAutorizacao = doc.getDataAutorizacao();
        // The contingency flag is taken from the document, not from its status.
        sit.contingencia = doc.isContingencia();
        sit.cancelada = doc.getStatus() == NfceStatus.CANCELADA;
        sit.via = via;
        return new DanfeNfceEscPos(colunas).gerar(nfe, sit);
    }
}
