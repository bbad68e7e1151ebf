/*
 * REST entry point for TEF transactions under /api/tef/transacao. POST parses the amount and asks
 * TefService to start a transaction, returning the entity the service gives back. GET reads the
 * stored record straight from the repository, so clients can poll its status. DELETE only asks the
 * service to cancel and confirms without waiting for the outcome. Errors go through ApiErros.
 */
package br.com.garvotor.equipamentos.controller;

import br.com.garvotor.equipamentos.model.TefTransacao;
import br.com.garvotor.equipamentos.repository.TefTransacaoRepository;
import br.com.garvotor.equipamentos.service.TefService;

import java.math.BigDecimal;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * API do TEF: inicia a transação (processada em segundo plano), consulta o
 * andamento e pede a interrupção.
 */
@RestController
@RequestMapping("/api/tef/transacao")
@CrossOrigin(origins = "*")
public class TefController {

    private final TefService tefService;
    private final TefTransacaoRepository repository;

    public TefController(TefService tefService, TefTransacaoRepository repository) {
        this.tefService = tefService;
        this.repository = repository;
    }

    /** body: {@code {"valor": 100.50, "tipoPagamento": "CREDITO"}}. */
    @PostMapping
    public TefTransacao iniciar(@RequestBody Map<String, Object> body) {
        BigDecimal valor;
        try {
            // The value is read as text and trimmed, so a JSON number arrives in its string form
            // and " 10.5 " parses as 10.5. A missing value fails in obrigatorio with a 400 before
            // parsing.
            valor = new BigDecimal(ApiErros.obrigatorio(body, "valor").trim());
        } catch (NumberFormatException e) {
            // NumberFormatException already maps to 400. Rethrowing replaces the parser's message
            // with one that names the field.
            throw new IllegalArgumentException("Campo 'valor' deve ser numérico.");
        }
        // tipoPagamento is optional and is passed as null when absent.
        return tefService.iniciarTransacao(valor, ApiErros.texto(body, "tipoPagamento"));
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> consultar(@PathVariable Long id) {
        // The explicit type witness lets the entity response and the error-map response share one
        // ResponseEntity<?> result.
        return repository.findById(id)
                .<ResponseEntity<?>>map(ResponseEntity::ok)
                .orElseGet(() -> ApiErros.erro(HttpStatus.NOT_FOUND, "Transação TEF não encontrada: " + id));
    }

    @DeleteMapping("/{id}")
    public Map<String, Object> interromper(@PathVariable Long id) {
        // The confirmation is built as soon as this call returns. It does not report the
        // transaction's resulting status.
        tefService.solicitarCancelamento(id);
        Map<String, Object> m = ApiErros.ok();
        m.put("mensagem", "Interrupção solicitada para a transação " + id + ".");
        return m;
    }
}
