/*
 * Writes audit entries for the NFC-e engine and serves paged, filtered listings of audit entries
 * and documents. registrar builds an NfceAuditoria from the event data, copying identifiers from a
 * document when one is given, and catches runtime failures so callers never see them.
 * registrarChave reuses registrar with a throwaway document that carries only key, number and
 * series. The constructor subscribes to configuration saves, so each save adds a
 * CONFIGURACAO_ALTERADA entry. listar and listarDocumentos turn optional filters into JPA criteria
 * predicates and share one paging rule that caps the page size and orders by newest id first.
 */
package br.com.garvotor.equipamentos.nfce.service;

import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfceManager;
import br.com.garvotor.equipamentos.nfce.model.NfceAuditoria;
import br.com.garvotor.equipamentos.nfce.model.NfceDocumento;
import br.com.garvotor.equipamentos.nfce.model.NfceStatus;
import br.com.garvotor.equipamentos.nfce.model.NfceTipoAuditoria;
import br.com.garvotor.equipamentos.nfce.repository.NfceAuditoriaRepository;
import br.com.garvotor.equipamentos.nfce.repository.NfceDocumentoRepository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Registra e consulta a trilha de auditoria do motor NFC-e.
 * <p>
 * O registro é tolerante a falhas: erros ao gravar a auditoria nunca derrubam a operação
 * (apenas geram log). Além disso observa cada gravação da configuração do motor e registra
 * <i>CONFIGURACAO_ALTERADA</i> de forma centralizada.
 *
 * @see ConfiguracaoNfceManager#aoAlterar
 */
@Service
public class NfceAuditoriaService {

    private static final Logger log = LoggerFactory.getLogger(NfceAuditoriaService.class);

    /**
     * Used when the caller passes a size of zero or less; the 500 below caps any larger request.
     */
    public static final int TAMANHO_PADRAO = 50;
    public static final int TAMANHO_MAXIMO = 500;

    private final NfceAuditoriaRepository auditorias;
    private final NfceDocumentoRepository documentos;

    public NfceAuditoriaService(NfceAuditoriaRepository auditorias,
                                NfceDocumentoRepository documentos,
                                ConfiguracaoNfceManager configManager) {
        this.auditorias = auditorias;
        this.documentos = documentos;
        // The listener is registered once per service instance at construction and records a
        // successful event with no document, cStat or origin.
        configManager.aoAlterar(() -> registrar(NfceTipoAuditoria.CONFIGURACAO_ALTERADA,
                null, true, null, "Configuração do motor NFC-e salva.", null));
    }

    /** Registra um evento vinculado a um documento (o documento pode ser {@code null}). */
    public void registrar(NfceTipoAuditoria tipo, NfceDocumento doc, boolean sucesso, String cStat,
                          String mensagem, String origem) {
        // Any RuntimeException from building or saving the entry is only logged, so the caller's
        // operation goes on even when no audit row is written.
        try {
            NfceAuditoria a = new NfceAuditoria();
            a.setTipo(tipo);
            a.setSucesso(sucesso);
            a.setOrigem(origem);
            a.setCStat(cStat);
            a.setMensagem(mensagem);
            // Without a document the entry keeps only type, outcome, cStat, message and origin. A
            // document from registrarChave is never saved, so only the key, number and series set
            // there are meaningful.
            if (doc != null) {
                a.setDocumentoId(doc.getId());
                a.setTicket(doc.getTicket());
                a.setChave(doc.getChave());
                a.setNumero(doc.getNumero());
                a.setSerie(doc.getSerie());
            }
            auditorias.save(a);
        } catch (RuntimeException e) {
            // A auditoria jamais pode derrubar a operação principal
            log.error("Falha ao gravar auditoria NFC-e ({}): {}", tipo, e.getMessage());
        }
    }

    /** Registra um evento identificado pela chave de acesso, sem documento persistido. */
    public void registrarChave(NfceTipoAuditoria tipo, String chave, String numero, String serie,
                               boolean sucesso, String cStat, String mensagem, String origem) {
        // The transient document only carries identifiers into registrar; it is never handed to
        // the document repository.
        NfceDocumento ref = new NfceDocumento();
        ref.setChave(chave);
        ref.setNumero(numero);
        ref.setSerie(serie);
        registrar(tipo, ref, sucesso, cStat, mensagem, origem);
    }

    // ----- consultas paginadas ---------------------------------------------

    /** Filtros da consulta de auditoria. */
    public static class Filtro {
        /**
         * Every field is optional: a null field adds no predicate, so an empty Filtro, or a null
         * one, lists all entries.
         */
        public NfceTipoAuditoria tipo;
        public String busca;     // ticket, chave ou número
        public Boolean sucesso;  // null = todos
        public LocalDate de;
        public LocalDate ate;
    }

    public Page<NfceAuditoria> listar(Filtro f, int pagina, int tamanho) {
        // Predicates are combined with AND, and an empty list yields a conjunction that matches
        // every row.
        Specification<NfceAuditoria> spec = (root, query, cb) -> {
            List<Predicate> p = new ArrayList<>();
            if (f != null) {
                if (f.tipo != null) p.add(cb.equal(root.get("tipo"), f.tipo));
                if (f.sucesso != null) p.add(cb.equal(root.get("sucesso"), f.sucesso));
                if (f.de != null) p.add(cb.greaterThanOrEqualTo(root.get("dataHora"), f.de.atStartOfDay()));
                // The end date is inclusive: for ate = day D the bound is D+1 at 00:00 and is
                // exclusive, so any time during D passes.
                if (f.ate != null) p.add(cb.lessThan(root.get("dataHora"), f.ate.plusDays(1).atStartOfDay()));
                if (temTexto(f.busca)) {
                    String b = f.busca.trim();
                    // Leading zeros are stripped but one digit is kept, so "000123" matches numero
                    // "123" and "000" becomes "0". The key uses a substring LIKE, and the ticket
                    // must match the trimmed text exactly.
                    String numero = b.replaceFirst("^0+(?=\\d)", "");
                    p.add(cb.or(
                            cb.like(root.get("chave"), "%" + b + "%"),
                            cb.equal(root.get("ticket"), b),
                            cb.equal(root.get("numero"), numero)));
                }
            }
            return cb.and(p.toArray(new Predicate[0]));
        };
        return auditorias.findAll(spec, paginacao(pagina, tamanho));
    }

    public Page<NfceDocumento> listarDocumentos(NfceStatus status, String busca, LocalDate de, LocalDate ate,
                                                int pagina, int tamanho) {
        Specification<NfceDocumento> spec = (root, query, cb) -> {
            List<Predicate> p = new ArrayList<>();
            if (status != null) p.add(cb.equal(root.get("status"), status));
            // Documents are filtered by reception time, with the same inclusive day range as the
            // audit listing.
            if (de != null) p.add(cb.greaterThanOrEqualTo(root.get("dataRecebimento"), de.atStartOfDay()));
            if (ate != null) p.add(cb.lessThan(root.get("dataRecebimento"), ate.plusDays(1).atStartOfDay()));
            if (temTexto(busca)) {
                String b = busca.trim();
                String numero = b.replaceFirst("^0+(?=\\d)", "");
                // The original key is also searched, so a document whose key was replaced can
                // still be found by its earlier value.
                p.add(cb.or(
                        cb.like(root.get("chave"), "%" + b + "%"),
                        cb.like(root.get("chaveOriginal"), "%" + b + "%"),
                        cb.equal(root.get("ticket"), b),
                        cb.equal(root.get("numero"), numero)));
            }
            return cb.and(p.toArray(new Predicate[0]));
        };
        return documentos.findAll(spec, paginacao(pagina, tamanho));
    }

    private static PageRequest paginacao(int pagina, int tamanho) {
        // For example, a size of 0 gives 50 and 1000 gives 500. Negative page numbers become page
        // 0, and results are always sorted by descending id.
        int t = tamanho <= 0 ? TAMANHO_PADRAO : Math.min(tamanho, TAMANHO_MAXIMO);
        return PageRequest.of(Math.max(0, pagina), t, Sort.by(Sort.Direction.DESC, "id"));
    }

    /**
     * Search text that is blank or only whitespace counts as absent and adds no predicate.
     */
    private static boolean temTexto(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
