package br.com.garvotor.equipamentos.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Modelo da resposta com a lista de pedidos, o total e os identificadores
 * de pedidos e itens a confirmar.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PedidosResponse {

    /**
     * Left null, not empty, when the JSON has no "pedidos" key; total then stays 0, the int
     * default. Unknown keys are ignored by the class annotation.
     */
    private List<Pedido> pedidos;
    private int total;

    /** Identificadores a confirmar. */
    private ConfirmarInfo confirmar;

    // getters / setters
    public List<Pedido> getPedidos()             { return pedidos; }
    public void setPedidos(List<Pedido> v)       { this.pedidos = v; }
    public int getTotal()                        { return total; }
    public void setTotal(int total)              { this.total = total; }
    public ConfirmarInfo getConfirmar()          { return confirmar; }
    public void setConfirmar(ConfirmarInfo c)    { this.confirmar = c; }

    // -------------------------------------------------------------------------
    // Sub-modelo: identificadores a confirmar
    // -------------------------------------------------------------------------
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConfirmarInfo {

        /** IDs dos pedidos a confirmar */
        private List<String> pedido_ids;

        /** IDs dos itens a confirmar */
        private List<String> item_ids;

        /**
         * The underscore names make Jackson's bean naming map these accessors to the JSON keys
         * "pedido_ids" and "item_ids". Renaming them changes the keys that get read.
         */
        public List<String> getPedido_ids()         { return pedido_ids; }
        public void setPedido_ids(List<String> v)   { this.pedido_ids = v; }
        public List<String> getItem_ids()           { return item_ids; }
        public void setItem_ids(List<String> v)     { this.item_ids = v; }
    }
}
