/*
 * Holds one order deserialized by Jackson, including the ESC/POS payload and where it should be
 * printed. The snake_case getters and setters make Jackson's property names match the JSON keys
 * exactly. Unknown keys are ignored, and primitive fields stay 0 or false when their key is
 * missing.
 */
package br.com.garvotor.equipamentos.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Modelo de pedido recebido da API, incluindo os dados de destino de impressão.
 * Os nomes dos campos seguem as chaves do JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pedido {

    private String id;
    private String pedido_id;
    /**
     * A missing key leaves 0, which cannot be told apart from a real order number 0.
     */
    private int numero_pedido;
    private String status;
    private boolean pendente;
    private boolean is_mesa;
    /**
     * The timestamp is kept as raw text and is never parsed here.
     */
    private String created_at;
    /** Conteúdo ESC/POS do pedido. */
    private String escpos;

    // --- Destino de impressão ---
    private String destino_impressao;
    private String impressora_destino;
    private boolean agrupado;
    private String categoria_id;
    /**
     * Null when the key is absent; the getter returns the stored list itself rather than a copy.
     */
    private List<String> item_ids;           // IDs dos itens associados

    /**
     * Jackson needs this no-argument constructor to create the object before it calls the setters.
     */
    public Pedido() {}

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getPedido_id() { return pedido_id; }
    public void setPedido_id(String pedido_id) { this.pedido_id = pedido_id; }

    public int getNumero_pedido() { return numero_pedido; }
    public void setNumero_pedido(int numero_pedido) { this.numero_pedido = numero_pedido; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public boolean isPendente() { return pendente; }
    public void setPendente(boolean pendente) { this.pendente = pendente; }

    /**
     * The "is" prefix on a field already named is_mesa still yields the property name "is_mesa",
     * so the JSON key maps to it.
     */
    public boolean isIs_mesa() { return is_mesa; }
    public void setIs_mesa(boolean is_mesa) { this.is_mesa = is_mesa; }

    public String getCreated_at() { return created_at; }
    public void setCreated_at(String created_at) { this.created_at = created_at; }

    public String getEscpos() { return escpos; }
    public void setEscpos(String escpos) { this.escpos = escpos; }

    // --- Getters/Setters do destino de impressão ---

    public String getDestino_impressao() { return destino_impressao; }
    public void setDestino_impressao(String destino_impressao) { this.destino_impressao = destino_impressao; }

    public String getImpressora_destino() { return impressora_destino; }
    public void setImpressora_destino(String impressora_destino) { this.impressora_destino = impressora_destino; }

    public boolean isAgrupado() { return agrupado; }
    public void setAgrupado(boolean agrupado) { this.agrupado = agrupado; }

    public String getCategoria_id() { return categoria_id; }
    public void setCategoria_id(String categoria_id) { this.categoria_id = categoria_id; }

    public List<String> getItem_ids() { return item_ids; }
    public void setItem_ids(List<String> item_ids) { this.item_ids = item_ids; }

    @Override
    public String toString() {
        // Includes only id, numero_pedido and impressora_destino; the ESC/POS payload is left out,
        // which keeps log lines short.
        return "Pedido{id='" + id + "', numero_pedido=" + numero_pedido +
               ", impressora_destino='" + impressora_destino + "'}";
    }
}
