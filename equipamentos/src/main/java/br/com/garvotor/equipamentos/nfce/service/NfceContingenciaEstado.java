/*
 * Holds the process-wide offline contingency flag, its start time and its reason. These are read
 * through volatile fields and changed under the object's lock. ativar and desativar write an audit
 * entry only on an actual transition, so repeated calls produce a single entry per change.
 */
package br.com.garvotor.equipamentos.nfce.service;

import br.com.garvotor.equipamentos.nfce.model.NfceTipoAuditoria;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Estado global da contingência offline da NFC-e.
 */
@Component
public class NfceContingenciaEstado {

    private static final Logger log = LoggerFactory.getLogger(NfceContingenciaEstado.class);

    private volatile boolean ativa;
    private volatile LocalDateTime desde;
    private volatile String motivo;

    private final NfceAuditoriaService auditoria;

    public NfceContingenciaEstado(NfceAuditoriaService auditoria) {
        this.auditoria = auditoria;
    }

    public boolean isAtiva() {
        return ativa;
    }

    public LocalDateTime getDesde() {
        return desde;
    }

    public String getMotivo() {
        return motivo;
    }

    /** Entra em contingência (idempotente: a primeira chamada registra a auditoria). */
    public synchronized void ativar(String motivo) {
        // The reason is overwritten on every call, even while already active, but the start time
        // stays at the first activation.
        this.motivo = motivo;
        if (!ativa) {
            ativa = true;
            desde = LocalDateTime.now();
            log.warn("NFC-e: ENTRANDO EM CONTINGÊNCIA OFFLINE. Motivo: {}", motivo);
            auditoria.registrar(NfceTipoAuditoria.MODO_CONTINGENCIA_ATIVADO,
                    null, false, null, motivo, "FILA");
        }
    }

    /** Sai da contingência e limpa o estado. */
    public synchronized void desativar() {
        if (ativa) {
            log.info("NFC-e: comunicação com a SEFAZ restabelecida — saindo da contingência (ativa desde {}).", desde);
            auditoria.registrar(NfceTipoAuditoria.MODO_CONTINGENCIA_DESATIVADO,
                    null, true, null,
                    "Comunicação com a SEFAZ restabelecida (contingência desde " + desde + ").", "FILA");
        }
        // The reset runs even when contingency was not active, so desativar can be called at any
        // time and always leaves all three fields cleared.
        ativa = false;
        desde = null;
        motivo = null;
    }
}
