/*
 * JPA entity recording one request to void a range of NFC-e numbers, together with the SEFAZ
 * reply, in nfce_inutilizacao. The request fields, homologada and xmlProc can only be written
 * here. Only cStat, xMotivo and protocolo have getters. dataRegistro is stamped just before the
 * first insert.
 */
package br.com.garvotor.equipamentos.nfce.model;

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
 * Registro de um pedido de inutilização de numeração de NFC-e, com a
 * resposta da SEFAZ (homologado ou rejeitado).
 */
@Entity
@Table(name = "nfce_inutilizacao")
public class NfceInutilizacao {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Fourteen characters fit a CNPJ written as digits only.
     */
    @Column(length = 14)
    private String cnpj;

    /**
     * serie and the range bounds are primitives, so a value never set is stored as 0 rather than
     * null.
     */
    private int serie;

    @Column(name = "numero_inicial")
    private int numeroInicial;

    @Column(name = "numero_final")
    private int numeroFinal;

    @Column(length = 255)
    private String justificativa;

    // ---- Retorno da SEFAZ ----------------------------------------------------

    @Column(name = "cstat", length = 5)
    private String cStat;

    /**
     * Explicit lowercase column names keep the database names independent of the cStat and xMotivo
     * field casing.
     */
    @Column(name = "xmotivo", length = 2000)
    private String xMotivo;

    /**
     * Also a primitive: a record saved without setHomologada stores false.
     */
    private boolean homologada;

    @Column(length = 20)
    private String protocolo;

    /**
     * The processed XML is kept whole as a large object.
     */
    @Lob
    @Column(name = "xml_proc")
    private String xmlProc;

    @Column(name = "data_registro")
    private LocalDateTime dataRegistro;

    /**
     * Fills dataRegistro from the local clock only when it is still null, before the first insert.
     */
    @PrePersist
    protected void aoCriar() {
        if (dataRegistro == null) {
            dataRegistro = LocalDateTime.now();
        }
    }

    public void setCnpj(String cnpj) { this.cnpj = cnpj; }
    public void setSerie(int serie) { this.serie = serie; }
    public void setNumeroInicial(int numeroInicial) { this.numeroInicial = numeroInicial; }
    public void setNumeroFinal(int numeroFinal) { this.numeroFinal = numeroFinal; }
    public void setJustificativa(String justificativa) { this.justificativa = justificativa; }
    public void setHomologada(boolean homologada) { this.homologada = homologada; }
    public void setXmlProc(String xmlProc) { this.xmlProc = xmlProc; }

    public String getCStat() { return cStat; }
    public void setCStat(String cStat) { this.cStat = cStat; }

    public String getXMotivo() { return xMotivo; }
    public void setXMotivo(String xMotivo) { this.xMotivo = xMotivo; }

    public String getProtocolo() { return protocolo; }
    public void setProtocolo(String protocolo) { this.protocolo = protocolo; }
}
