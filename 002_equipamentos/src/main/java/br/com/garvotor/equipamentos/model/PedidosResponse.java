package br.com.garvotor.equipamentos.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Unknown JSON fields are ignored, so extra fields in the response do not fail deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PedidosResponse {

    private List<Pedido> pedidos;
    private int total;
    private ConfirmarInfo confirmar;

    public List<Pedido> getPedidos() {
        return pedidos;
    }

    public void setPedidos(List<Pedido> pedidos) {
        this.pedidos = pedidos;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public ConfirmarInfo getConfirmar() {
        return confirmar;
    }

    public void setConfirmar(ConfirmarInfo confirmar) {
        this.confirmar = confirmar;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConfirmarInfo {

        /**
         * The underscore names give the property names pedido_ids and item_ids through the
         * accessors; renaming them changes the JSON keys matched.
         */
        private List<String> pedido_ids;
        private List<String> item_ids;

        public List<String> getPedido_ids() {
            return pedido_ids;
        }

        public void setPedido_ids(List<String> pedido_ids) {
            this.pedido_ids = pedido_ids;
        }

        public List<String> getItem_ids() {
            return item_ids;
        }

        public void setItem_ids(List<String> item_ids) {
            this.item_ids = item_ids;
        }
    }
}
