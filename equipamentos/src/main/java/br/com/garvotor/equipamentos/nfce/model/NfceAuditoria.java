/*
 * Maps one audit event to a row of the nfce_auditoria table. The related NFC-e is tied in only
 * through copied values: a plain documentoId plus ticket, chave, numero and serie. None of these
 * is a mapped association, so the mapping itself sets up no join and no cascade. The indexes on
 * tipo, chave and ticket support lookups by those columns. The insert callback fills dataHora, and
 * the mensagem setter caps text at the column length.
 */
package br.com.garvotor.equipamentos.nfce.model;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * Linha de auditoria: registra um evento ocorrido com uma NFC-e.
 *
 * Não substitui o {@link NfceDocumento#getXmlRecebido()}: esta entidade guarda
 * apenas uma linha resumida para cada evento (data, ação, origem e mensagem
 * curta).
 */
@Entity
@Table(name = "nfce_auditoria", indexes = {
        @Index(name = "ix_nfce_aud_tipo", columnList = "tipo"),
        @Index(name = "ix_nfce_aud_chave", columnList = "chave"),
        @Index(name = "ix_nfce_aud_ticket", columnList = "ticket")
})
public class NfceAuditoria {

    /** Evento originado na API. */
    public static final String ORIGEM_API = "API";
    /** Evento originado no processamento da fila. */
    public static final String ORIGEM_FILA = "FILA";
    /** Evento originado na tela do app. */
    public static final String ORIGEM_TELA = "TELA";

    // Generated by the database identity column, so it stays null until the row is actually
    // inserted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "data_hora", nullable = false)
    private LocalDateTime dataHora;

    // Stored as the constant's name in a 40-character column, so renaming or removing an
    // NfceTipoAuditoria constant leaves existing rows that no longer map to any value.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 40)
    private NfceTipoAuditoria tipo;

    private boolean sucesso;

    // Free text up to 10 characters; nothing here limits it to the ORIGEM_ constants.
    @Column(length = 10)
    private String origem; // API, FILA ou TELA

    // Nullable, so an event can be saved without any document id.
    @Column(name = "documento_id")
    private Long documentoId;

    @Column(length = 36)
    private String ticket;

    @Column(length = 44)
    private String chave;

    @Column(length = 9)
    private String numero;

    @Column(length = 3)
    private String serie;

    @Column(name = "cstat", length = 5)
    private String cStat;

    @Column(length = 2000)
    private String mensagem;

    // Runs just before insert and fills the time only when the caller left it null, so a time the
    // caller set is kept.
    @PrePersist
    protected void aoCriar() {
        if (dataHora == null) {
            dataHora = LocalDateTime.now();
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(LocalDateTime dataHora) {
        this.dataHora = dataHora;
    }

    public NfceTipoAuditoria getTipo() {
        return tipo;
    }

    public void setTipo(NfceTipoAuditoria tipo) {
        this.tipo = tipo;
    }

    public boolean isSucesso() {
        return sucesso;
    }

    public void setSucesso(boolean sucesso) {
        this.sucesso = sucesso;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public Long getDocumentoId() {
        return documentoId;
    }

    public void setDocumentoId(Long documentoId) {
        this.documentoId = documentoId;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getCStat() {
        return cStat;
    }

    public void setCStat(String cStat) {
        this.cStat = cStat;
    }

    public String getMensagem() {
        return mensagem;
    }

    // Cuts the text to its first 2000 characters, so a 2500-character message keeps characters 0
    // to 1999, while null or shorter text is stored unchanged. Because the mapping annotations sit
    // on fields, JPA reads and writes the field directly, so the cap applies only to calls through
    // this setter.
    public void setMensagem(String mensagem) {
        this.mensagem = mensagem != null && mensagem.length() > 2000
                ? mensagem.substring(0, 2000) : mensagem;
    }
}
