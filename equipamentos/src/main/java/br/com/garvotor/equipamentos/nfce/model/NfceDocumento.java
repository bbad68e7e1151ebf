/*
 * Maps one NFC-e handled by the agent to a row of nfce_documento. The row holds its status, fiscal
 * identifiers, the SEFAZ response fields, processing counters and the XML texts. Status is stored
 * by constant name, and the lifecycle callbacks maintain the received and updated timestamps. All
 * dates that come from fiscal data are kept as plain strings, while the processing timestamps are
 * LocalDateTime.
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
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * Registro de uma NFC-e que entrou no sistema.
 *
 * O "ticket" identifica a solicitação e serve para consultar o andamento
 * depois. Os XMLs ficam no próprio registro.
 */
@Entity
@Table(name = "nfce_documento", indexes = {
        @Index(name = "ix_nfce_ticket", columnList = "ticket", unique = true),
        @Index(name = "ix_nfce_chave", columnList = "chave"),
        @Index(name = "ix_nfce_status", columnList = "status")
})
public class NfceDocumento {

    // Generated by the database identity column, so it is null until the row is inserted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Must be set before persisting because the column is not nullable. The unique index also
    // makes the database refuse a second row with the same ticket.
    @Column(nullable = false, length = 36)
    private String ticket;

    // Stored as the constant's name in a 20-character column, so renaming a NfceStatus constant
    // breaks the reading of existing rows.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private NfceStatus status;

    // ---- Dados fiscais (preenchidos conforme o andamento) --------------------

    @Column(length = 44)
    private String chave;

    // A second 44-character key kept alongside chave; nothing in this class keeps the two in step.
    @Column(name = "chave_original", length = 44)
    private String chaveOriginal;

    @Column(length = 3)
    private String serie;

    @Column(length = 9)
    private String numero;

    // Kept as text up to 30 characters, so JPA stores the value exactly as given, with no parsing
    // or time-zone conversion; the same holds for dataAutorizacao.
    @Column(name = "data_emissao", length = 30)
    private String dataEmissao;

    // A primitive boolean, so a new record starts as false, and the same goes for imprimir.
    private boolean contingencia;

    private boolean imprimir;

    // ---- Retorno da SEFAZ ----------------------------------------------------

    @Column(name = "cstat", length = 5)
    private String cStat;

    @Column(name = "xmotivo", length = 2000)
    private String xMotivo;

    @Column(length = 20)
    private String protocolo;

    @Column(name = "data_autorizacao", length = 30)
    private String dataAutorizacao;

    @Column(name = "protocolo_cancelamento", length = 20)
    private String protocoloCancelamento;

    // ---- Controle do processamento -------------------------------------------

    private int tentativas;

    @Column(name = "data_recebimento")
    private LocalDateTime dataRecebimento;

    // Overwritten by both callbacks, so any value set through the setter is replaced the next time
    // the row is inserted or updated.
    @Column(name = "data_atualizacao")
    private LocalDateTime dataAtualizacao;

    // No callback touches this field; it changes only when a caller sets it.
    @Column(name = "data_contingencia")
    private LocalDateTime dataContingencia;

    // ---- XMLs ------------------------------------------------------------------

    @Lob
    @Column(name = "xml_recebido")
    private String xmlRecebido;

    // Like xmlRecebido, each XML column is a LOB with no length cap in the mapping, unlike the
    // 2000-character xMotivo.
    @Lob
    @Column(name = "xml_envio")
    private String xmlEnvio;

    @Lob
    @Column(name = "xml_envio_online")
    private String xmlEnvioOnline;

    @Lob
    @Column(name = "xml_autorizado")
    private String xmlAutorizado;

    @Lob
    @Column(name = "xml_cancelamento")
    private String xmlCancelamento;

    // Takes the time once so that, on a new row, dataRecebimento and dataAtualizacao are equal.
    // Only dataRecebimento respects a value the caller set beforehand.
    @PrePersist
    protected void aoCriar() {
        LocalDateTime agora = LocalDateTime.now();
        if (dataRecebimento == null) {
            dataRecebimento = agora;
        }
        dataAtualizacao = agora;
    }

    // Runs only when the provider flushes an UPDATE for this entity, so an unchanged, loaded
    // record keeps its old dataAtualizacao.
    @PreUpdate
    protected void aoAtualizar() {
        dataAtualizacao = LocalDateTime.now();
    }

    // ---- getters/setters ------------------------------------------------------

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public NfceStatus getStatus() {
        return status;
    }

    public void setStatus(NfceStatus status) {
        this.status = status;
    }

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public String getChaveOriginal() {
        return chaveOriginal;
    }

    public void setChaveOriginal(String chaveOriginal) {
        this.chaveOriginal = chaveOriginal;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(String dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public boolean isContingencia() {
        return contingencia;
    }

    public void setContingencia(boolean contingencia) {
        this.contingencia = contingencia;
    }

    public boolean isImprimir() {
        return imprimir;
    }

    public void setImprimir(boolean imprimir) {
        this.imprimir = imprimir;
    }

    public String getCStat() {
        return cStat;
    }

    public void setCStat(String cStat) {
        this.cStat = cStat;
    }

    public String getXMotivo() {
        return xMotivo;
    }

    // Keeps only the first 2000 characters to fit the column, so 2001 characters become 2000, and
    // null passes through unchanged. JPA writes the field directly and bypasses this cap.
    public void setXMotivo(String xMotivo) {
        this.xMotivo = xMotivo != null && xMotivo.length() > 2000
                ? xMotivo.substring(0, 2000) : xMotivo;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(String protocolo) {
        this.protocolo = protocolo;
    }

    public String getDataAutorizacao() {
        return dataAutorizacao;
    }

    public void setDataAutorizacao(String dataAutorizacao) {
        this.dataAutorizacao = dataAutorizacao;
    }

    public String getProtocoloCancelamento() {
        return protocoloCancelamento;
    }

    public void setProtocoloCancelamento(String protocoloCancelamento) {
        this.protocoloCancelamento = protocoloCancelamento;
    }

    public int getTentativas() {
        return tentativas;
    }

    public void setTentativas(int tentativas) {
        this.tentativas = tentativas;
    }

    public LocalDateTime getDataRecebimento() {
        return dataRecebimento;
    }

    public void setDataRecebimento(LocalDateTime dataRecebimento) {
        this.dataRecebimento = dataRecebimento;
    }

    public LocalDateTime getDataAtualizacao() {
        return dataAtualizacao;
    }

    public void setDataAtualizacao(LocalDateTime dataAtualizacao) {
        this.dataAtualizacao = dataAtualizacao;
    }

    public LocalDateTime getDataContingencia() {
        return dataContingencia;
    }

    public void setDataContingencia(LocalDateTime dataContingencia) {
        this.dataContingencia = dataContingencia;
    }

    public String getXmlRecebido() {
        return xmlRecebido;
    }

    public void setXmlRecebido(String xmlRecebido) {
        this.xmlRecebido = xmlRecebido;
    }

    public String getXmlEnvio() {
        return xmlEnvio;
    }

    public void setXmlEnvio(String xmlEnvio) {
        this.xmlEnvio = xmlEnvio;
    }

    public String getXmlEnvioOnline() {
        return xmlEnvioOnline;
    }

    public void setXmlEnvioOnline(String xmlEnvioOnline) {
        this.xmlEnvioOnline = xmlEnvioOnline;
    }

    public String getXmlAutorizado() {
        return xmlAutorizado;
    }

    public void setXmlAutorizado(String xmlAutorizado) {
        this.xmlAutorizado = xmlAutorizado;
    }

    public String getXmlCancelamento() {
        return xmlCancelamento;
    }

    public void setXmlCancelamento(String xmlCancelamento) {
        this.xmlCancelamento = xmlCancelamento;
    }
}
