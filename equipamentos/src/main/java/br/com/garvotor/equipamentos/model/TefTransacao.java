/*
 * JPA entity for one TEF payment, stored in tef_transacao. TefController returns it as JSON, and
 * the audit tab reads its fields for the table, the receipt view and the CSV export. It holds the
 * request (valor, tipoPagamento), the progress (status, mensagemRetorno, qrCode, erroDetalhe) and
 * the data returned by SiTef. Only id and dataHora have no setters: the database assigns id, and
 * aoCriar stamps dataHora on first insert.
 */
package br.com.garvotor.equipamentos.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * Registro de uma transação TEF (pagamento via CliSiTef), com o andamento
 * da negociação e os dados devolvidos pelo SiTef.
 */
@Entity
@Table(name = "tef_transacao")
public class TefTransacao {

    /**
     * With IDENTITY generation, id stays null until the entity is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Precision 15 with scale 2 allows up to 13 integer digits and two decimals.
     */
    @Column(precision = 15, scale = 2)
    private BigDecimal valor;

    @Column(name = "tipo_pagamento", length = 30)
    private String tipoPagamento;

    // PROCESSANDO, APROVADA, NEGADA ou ERRO.
    @Column(length = 20)
    private String status;

    @Column(name = "numero_cupom", length = 20)
    private String numeroCupom;

    /**
     * mensagemRetorno and erroDetalhe share a 2000-character limit.
     */
    @Column(name = "mensagem_retorno", length = 2000)
    private String mensagemRetorno;

    /**
     * Mapped as a large object, so the QR text has no column length cap like the text fields
     * above.
     */
    @Lob
    @Column(name = "qr_code")
    private String qrCode;

    @Column(name = "erro_detalhe", length = 2000)
    private String erroDetalhe;

    // ---- Dados devolvidos pelo SiTef -------------------------------------------

    @Column(length = 40)
    private String nsu;

    /**
     * rede fills the "Bandeira" column of the audit table.
     */
    @Column(length = 60)
    private String rede;

    @Column(name = "codigo_autorizacao", length = 40)
    private String codigoAutorizacao;

    @Column(name = "cnpj_adquirente", length = 20)
    private String cnpjAdquirente;

    /**
     * Both receipt copies are stored in full as large objects. An absent copy stays null, which
     * the audit view shows as "(sem dados)".
     */
    @Lob
    @Column(name = "cupom_cliente")
    private String cupomCliente;

    @Lob
    @Column(name = "cupom_estabelecimento")
    private String cupomEstabelecimento;

    /**
     * There is no setter, so the value only comes from aoCriar or from the database.
     */
    @Column(name = "data_hora")
    private LocalDateTime dataHora;

    /**
     * Runs before the first insert only. It uses the local clock with no time zone.
     */
    @PrePersist
    protected void aoCriar() {
        if (dataHora == null) {
            dataHora = LocalDateTime.now();
        }
    }

    /**
     * There is no setId, because the identity column supplies the value.
     */
    public Long getId() { return id; }

    public BigDecimal getValor() { return valor; }
    public void setValor(BigDecimal valor) { this.valor = valor; }

    public String getTipoPagamento() { return tipoPagamento; }
    public void setTipoPagamento(String tipoPagamento) { this.tipoPagamento = tipoPagamento; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getNumeroCupom() { return numeroCupom; }
    public void setNumeroCupom(String numeroCupom) { this.numeroCupom = numeroCupom; }

    public String getMensagemRetorno() { return mensagemRetorno; }
    public void setMensagemRetorno(String mensagemRetorno) { this.mensagemRetorno = mensagemRetorno; }

    public String getQrCode() { return qrCode; }
    public void setQrCode(String qrCode) { this.qrCode = qrCode; }

    public String getErroDetalhe() { return erroDetalhe; }
    public void setErroDetalhe(String erroDetalhe) { this.erroDetalhe = erroDetalhe; }

    public String getNsu() { return nsu; }
    public void setNsu(String nsu) { this.nsu = nsu; }

    public String getRede() { return rede; }
    public void setRede(String rede) { this.rede = rede; }

    public String getCodigoAutorizacao() { return codigoAutorizacao; }
    public void setCodigoAutorizacao(String codigoAutorizacao) { this.codigoAutorizacao = codigoAutorizacao; }

    public String getCnpjAdquirente() { return cnpjAdquirente; }
    public void setCnpjAdquirente(String cnpjAdquirente) { this.cnpjAdquirente = cnpjAdquirente; }

    public String getCupomCliente() { return cupomCliente; }
    public void setCupomCliente(String cupomCliente) { this.cupomCliente = cupomCliente; }

    public String getCupomEstabelecimento() { return cupomEstabelecimento; }
    public void setCupomEstabelecimento(String cupomEstabelecimento) { this.cupomEstabelecimento = cupomEstabelecimento; }

    public LocalDateTime getDataHora() { return dataHora; }
}
