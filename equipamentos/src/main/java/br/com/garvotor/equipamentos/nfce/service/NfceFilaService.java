package br.com.garvotor.equipamentos.nfce.service;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnviNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfce;
import br.com.garvotor.equipamentos.nfce.model.NfceDocumento;
import br.com.garvotor.equipamentos.nfce.model.NfceStatus;
import br.com.garvotor.equipamentos.nfce.model.NfceTipoAuditoria;
import br.com.garvotor.equipamentos.nfce.repository.NfceDocumentoRepository;
import br.com.garvotor.equipamentos.nfce.util.NfceChaveUtil;
import br.com.garvotor.equipamentos.nfce.util.NfceXmlUtil;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Fila de emissão: recebe as notas, devolve um ticket na hora, e este serviço
 * processa as notas em background, <b>uma de cada vez</b>.
 *
 * Características:
 *  - 1 worker dedicado que drena a lista {@code na_fila} pela menor {@code id}
 *    (FIFO estável);
 *  - notas encontradas em {@code processando} no startup voltam à fila;
 *  - quando a SEFAZ volta de uma queda, notas presas em contingência SÓ saem da
 *    fila depois de uma consulta confirmar a normalidade, e são transmitidas uma
 *    de cada vez, em ordem — sem emissão paralela.
 */
@Service
public class NfceFilaService {

    private static final Logger log = LoggerFactory.getLogger(NfceFilaService.class);

    private final NfceDocumentoRepository repository;
    private final NfceEmissaoService emissao;
    private final NfceEventoService eventos;
    private final NfceSefazConfigService sefazConfig;
    private final NfceContingenciaEstado contingencia;
    private final NfceAuditoriaService auditoria;

    private final Object sinal = new Object();
    private volatile boolean rodando;
    /** epoch-ms; enquanto agora < isso, não verifica contingência pendente. */
    private volatile long proximaVerificacaoContingencia;
    private Thread worker;

    public NfceFilaService(NfceDocumentoRepository repository, NfceEmissaoService emissao,
                            NfceEventoService eventos, NfceSefazConfigService sefazConfig,
                            NfceContingenciaEstado contingencia, NfceAuditoriaService auditoria) {
        this.repository = repository;
        this.emissao = emissao;
        this.eventos = eventos;
        this.sefazConfig = sefazConfig;
        this.contingencia = contingencia;
        this.auditoria = auditoria;
    }

    @PostConstruct
    public void iniciar() {
        // This runs before the worker starts, and there is only one worker. So anything still in
        // PROCESSANDO here was cut off by the previous shutdown. Returning it to NA_FILA lets it
        // be retried instead of staying stuck.
        int recuperados = repository.trocarStatus(NfceStatus.PROCESSANDO, NfceStatus.NA_FILA);
        if (recuperados > 0) {
            log.warn("NFC-e: {} documento(s) interrompido(s) no último encerramento voltaram para a fila.",
                    recuperados);
        }
        rodando = true;
        worker = new Thread(this::loop, "nfce-fila");
        // The thread is a daemon, so it never keeps the JVM alive on shutdown.
        worker.setDaemon(true);
        worker.start();
        log.info("Fila de emissão NFC-e iniciada.");
    }

    @PreDestroy
    public void parar() {
        // Clearing the flag and then waking the worker lets it leave its wait at once. A document
        // already being processed still runs to completion first.
        rodando = false;
        acordar();
    }

    /** Resultado do enfileiramento: o documento e se já existia uma nota ativa para a mesma chave. */
    public static class Enfileirado {
        public final NfceDocumento documento;
        /** true = chave já recebida e ainda ativa (NA_FILA/PROCESSANDO/AUTORIZADA/CONTINGENCIA/CANCELADA): devolveu o ticket existente. */
        public final boolean existente;
        Enfileirado(NfceDocumento documento, boolean existente) {
            this.documento = documento;
            this.existente = existente;
        }
    }

    // ==========================================================
    // ENFILEIRAMENTO (deve ser rápido)
    // ==========================================================

    /**
     * Valida o XML, deduplica pela chave de acesso e enfileira. Idempotente: se a
     * mesma chave já está ATIVA (NA_FILA/PROCESSANDO/AUTORIZADA/CONTINGENCIA/CANCELADA),
     * devolve o ticket existente em vez de criar outro. Nota com a mesma chave em
     * outra situação libera nova tentativa.
     *
     * @param imprimir imprimir o DANFE ao autorizar; nulo = usa o padrão da configuração.
     */
    public synchronized Enfileirado enfileirar(String xml, Boolean imprimir) {
        // Only an IllegalArgumentException from parsing is audited before being rethrown. Any
        // other failure propagates unaudited.
        TEnviNFe envio;
        try {
            envio = NfceXmlUtil.lerParaEnvio(xml, "1");
        } catch (IllegalArgumentException e) {
            auditoria.registrar(NfceTipoAuditoria.SOLICITACAO_RECUSADA, null, false, null, e.getMessage(), "API");
            throw e;
        }
        // Only the first NFe of the envelope is considered.
        TNFe.InfNFe inf = envio.getNFe().get(0).getInfNFe();
        String chave = NfceChaveUtil.normalizar(inf.getId());
        if (!NfceChaveUtil.isValida(chave)) {
            String msg = "Chave de acesso (Id do infNFe) inválida: " + inf.getId();
            auditoria.registrarChave(NfceTipoAuditoria.SOLICITACAO_RECUSADA, chave,
                    inf.getIde().getNNF(), inf.getIde().getSerie(), false, null, msg, "API");
            throw new IllegalArgumentException(msg);
        }

        // Idempotência: não enfileira uma nota cuja chave já está em voo/autorizada.
        List<NfceDocumento> existentes = repository.findPorChave(chave);
        // The method is synchronized, so two concurrent submissions of the same key cannot both
        // pass this check and both insert. The first active match found wins.
        for (NfceDocumento d : existentes) {
            // Existing rows in any status outside JA_EM_ANDAMENTO, ERRO for example, fall through,
            // and the key gets a new ticket.
            if (JA_EM_ANDAMENTO.contains(d.getStatus())) {
                log.info("NFC-e {} já recebida (ticket {}, situação {}) — devolvendo o ticket existente.",
                        chave, d.getTicket(), d.getStatus());
                auditoria.registrar(NfceTipoAuditoria.SOLICITACAO_DUPLICADA, d, true, null,
                        "Mesma chave reenviada; devolvido o ticket existente (situação " + d.getStatus() + ").", "API");
                return new Enfileirado(d, true);
            }
        }

        ConfiguracaoNfce cfg = sefazConfig.getConfiguracao();
        NfceDocumento doc = new NfceDocumento();
        doc.setTicket(UUID.randomUUID().toString());
        doc.setStatus(NfceStatus.NA_FILA);
        doc.setChave(chave);
        doc.setChaveOriginal(chave);
        doc.setSerie(inf.getIde().getSerie());
        doc.setNumero(inf.getIde().getNNF());
        doc.setDataEmissao(inf.getIde().getDhEmi());
        doc.setImprimir(imprimir != null ? imprimir : cfg.isImprimirAutomatico());
        doc.setXmlRecebido(xml);
        // The document must be saved before its position is computed, because the position
        // compares against the generated id.
        repository.save(doc);

        log.info("NFC-e {} série {} recebida — ticket {} (posição {} na fila)",
                doc.getNumero(), doc.getSerie(), doc.getTicket(), posicaoNaFila(doc));
        auditoria.registrar(NfceTipoAuditoria.SOLICITACAO_RECEBIDA, doc, true, null,
                "Posição " + posicaoNaFila(doc) + " na fila; imprimir=" + doc.isImprimir(), "API");
        // The worker is woken only after the row exists, so the new note is picked up without
        // waiting out the 2 s timeout.
        acordar();
        return new Enfileirado(doc, false);
    }

    /** Situações que bloqueiam um novo enfileiramento da mesma chave. */
    private static final EnumSet<NfceStatus> JA_EM_ANDAMENTO = EnumSet.of(
            NfceStatus.NA_FILA, NfceStatus.PROCESSANDO, NfceStatus.AUTORIZADA,
            NfceStatus.CONTINGENCIA, NfceStatus.CANCELADA);

    /** Posição do documento na fila de emissão normal (1 = próximo). 0 = não está na fila. */
    public long posicaoNaFila(NfceDocumento doc) {
        if (doc.getStatus() != NfceStatus.NA_FILA) return 0;
        // Counts waiting rows with a smaller id. With ids 3 and 5 waiting, a note with id 8 is at
        // position 3.
        return repository.countByStatusAndIdLessThan(NfceStatus.NA_FILA, doc.getId()) + 1;
    }

    /** Contadores para o monitor da fila. */
    public Map<String, Object> resumo() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("naFila", repository.countByStatus(NfceStatus.NA_FILA));
        m.put("processando", repository.countByStatus(NfceStatus.PROCESSANDO));
        m.put("contingenciaPendentes", repository.countByStatus(NfceStatus.CONTINGENCIA));
        m.put("modoContingencia", contingencia.isAtiva());
        if (contingencia.isAtiva()) {
            m.put("contingenciaDesde", String.valueOf(contingencia.getDesde()));
            m.put("contingenciaMotivo", contingencia.getMotivo());
        }
        return m;
    }

    /** Acorda o worker agora e zera o intervalo de verificação da contingência. */
    public void retransmitirAgora() {
        // Zero is always in the past, so the next idle pass checks contingency immediately.
        proximaVerificacaoContingencia = 0;
        acordar();
    }

    private void acordar() {
        synchronized (sinal) {
            // A signal sent while the worker is busy is lost. The bounded wait in the loop covers
            // that, so the delay is at most about 2 s.
            sinal.notifyAll();
        }
    }

    // ==========================================================
    // LOOP DO WORKER
    // ==========================================================

    private void loop() {
        while (rodando) { // escuta indefinida — encerra só no @PreDestroy
            try {
                // 1) nota nova tem prioridade sobre retransmissão de contingência
                Optional<NfceDocumento> proximo = repository.findFirstByStatusOrderByIdAsc(NfceStatus.NA_FILA);
                // This is always the lowest id in NA_FILA. The continue skips the idle wait, so
                // the queue drains back to back.
                if (proximo.isPresent()) {
                    processarSemTravarFila(proximo.get());
                    continue;
                }

                // 2) fila vazia: de quando em quando, verifica se a SEFAZ voltou
                if (System.currentTimeMillis() >= proximaVerificacaoContingencia) {
                    // The deadline is set before the check, so an exception inside it still waits
                    // out the interval. The minimum is 15 s: a configured 5 becomes 15 s, while 60
                    // stays 60 s.
                    proximaVerificacaoContingencia = System.currentTimeMillis()
                            + Math.max(15, sefazConfig.getConfiguracao()
                                    .getIntervaloRetransmissaoSegundos()) * 1000L;
                    tratarContingencia();
                }

                // 3) ocioso: espera sinal ou 2 s
                synchronized (sinal) {
                    sinal.wait(2000);
                }
            } catch (InterruptedException e) {
                // Interruption ends the worker for good. The interrupt flag is restored.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                // O loop TEM de sobreviver a qualquer falha (não só Exception: um
                // OutOfMemoryError pontual também mataria o worker silenciosamente
                // e o servidor ficaria aceitando ticket que nunca é emitido).
                log.error("Erro inesperado na fila NFC-e: {}", t.getMessage(), t);
                // Backoff so a repeating failure doesn't spin. If this sleep is interrupted, the
                // restored flag makes the next wait throw and end the loop.
                dormir(5_000);
            }
        }
    }

    /**
     * Processa um documento da fila sem deixar exceção derrubar o worker: se o
     * motor lançar uma RuntimeException não prevista, a nota fica em ERRO (com o
     * motivo) em vez de morrer em loop no status NA_FILA. Protege a fila contra
     * um documento "corrompido" isolado.
     */
    private void processarSemTravarFila(NfceDocumento doc) {
        try {
            emissao.processar(doc);
        } catch (RuntimeException e) {
            log.error("NFC-e {}: falha inesperada no processamento: {}", doc.getTicket(), e.getMessage(), e);
            try {
                // The row is reloaded because the engine may have changed its status before
                // failing. Only a note still in NA_FILA or PROCESSANDO is moved to ERRO, so a
                // status the engine already recorded is kept.
                repository.findById(doc.getId()).ifPresent(d -> {
                    if (d.getStatus() == NfceStatus.PROCESSANDO || d.getStatus() == NfceStatus.NA_FILA) {
                        d.setStatus(NfceStatus.ERRO);
                        d.setXMotivo("Falha inesperada no motor: " + e.getMessage());
                        repository.save(d);
                        auditoria.registrar(NfceTipoAuditoria.ERRO, d, false, null, d.getXMotivo(), "FILA");
                    }
                });
            } catch (RuntimeException e2) {
                // Banco off: backoff para não girar em CPU a cada milissegundo.
                log.error("NFC-e {}: não foi possível registrar o erro: {}", doc.getTicket(), e2.getMessage());
                dormir(5_000);
            }
        }
    }

    private void tratarContingencia() {
        boolean haPendentes = repository.countByStatus(NfceStatus.CONTINGENCIA) > 0;
        if (!haPendentes && !contingencia.isAtiva()) {
            return; // nada em contingência e modo normal: segue para o próximo ciclo do loop
        }

        // Contingency mode is switched off only after a successful query. Without that
        // confirmation it stays on and nothing is retransmitted.
        if (contingencia.isAtiva()) {
            // Antes de despejar o lote, CONFIRMA que a SEFAZ voltou:
            // não adianta transmitir as notas e vê-las todas em SEM_COMUNICACAO.
            if (!eventos.sefazEmOperacao()) {
                log.info("NFC-e: SEFAZ ainda indisponível — mantendo contingência ({} nota(s) pendente(s)).",
                        repository.countByStatus(NfceStatus.CONTINGENCIA));
                return; // próxima tentativa respeita o intervalo
            }
            // Normalidade confirmada: SÓ agora sai do modo contingência.
            contingencia.desativar();
        }

        // This id cursor means each pending note is tried at most once per pass, in ascending
        // order, even if retransmission leaves it in CONTINGENCIA.
        Long ultimoId = 0L;
        while (rodando) {
            // nota recém-chegada passa na frente do lote; o próximo ciclo retoma as pendentes
            if (repository.countByStatus(NfceStatus.NA_FILA) > 0) {
                // Zero makes the next idle pass resume the batch right away. The batch then
                // restarts from the lowest pending id.
                proximaVerificacaoContingencia = 0;
                return;
            }
            Optional<NfceDocumento> pendente = proximaContingencia(ultimoId);
            if (!pendente.isPresent()) {
                return;
            }
            NfceDocumento doc = pendente.get();
            ultimoId = doc.getId();
            // Any result other than SEM_COMUNICACAO moves on to the next pending note.
            if (emissao.retransmitirContingencia(doc)
                    == NfceEmissaoService.Retransmissao.SEM_COMUNICACAO) {
                return; // caiu de novo: interrompe o lote até o próximo ciclo
            }
        }
    }

    private Optional<NfceDocumento> proximaContingencia(Long depoisDoId) {
        return repository.findFirstByStatusAndIdGreaterThanOrderByIdAsc(
                NfceStatus.CONTINGENCIA, depoisDoId);
    }

    private static void dormir(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }
}
