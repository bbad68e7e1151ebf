/*
 * Turns exceptions thrown by controllers in this package into JSON error responses. It also
 * supplies the small helpers those controllers use to read request-body fields and to build
 * success bodies. IllegalArgumentException becomes 400 and IllegalStateException becomes 422.
 * Anything else is logged and becomes 500. Every error body holds "status":"erro" plus the message
 * under "erro". Controllers validate input with obrigatorio, so a missing field reaches the client
 * as a 400 through tratarArgumento.
 */
package br.com.garvotor.equipamentos.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Respostas de erro da API dos equipamentos, no mesmo formato da API NFC-e:
 * {@code {"status":"erro","erro":"..."}}.
 */
@RestControllerAdvice(basePackageClasses = ApiErros.class)
public class ApiErros {

    private static final Logger log = LoggerFactory.getLogger(ApiErros.class);

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> tratarArgumento(IllegalArgumentException e) {
        return erro(HttpStatus.BAD_REQUEST, e.getMessage());
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, Object>> tratarEstado(IllegalStateException e) {
        return erro(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
    }

    /**
     * Spring picks the most specific matching handler, so this catch-all only receives exceptions
     * the two handlers above do not cover. It is the only case logged with a stack trace.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Map<String, Object>> tratarGeral(Exception e) {
        log.error("Erro na API de equipamentos: {}", e.getMessage(), e);
        return erro(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
    }

    static ResponseEntity<Map<String, Object>> erro(HttpStatus status, String mensagem) {
        // LinkedHashMap keeps insertion order, so "status" is written before "erro" in the JSON.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "erro");
        m.put("erro", mensagem);
        return ResponseEntity.status(status).body(m);
    }

    /** Texto do campo, ou {@code null} se ausente. */
    static String texto(Map<String, Object> body, String campo) {
        // A null body is treated like an absent field. Non-text values such as a JSON number are
        // returned in their toString form.
        Object v = (body == null) ? null : body.get(campo);
        return v == null ? null : v.toString();
    }

    /** Texto do campo obrigatório; ausente ou vazio é erro 400. */
    static String obrigatorio(Map<String, Object> body, String campo) {
        String v = texto(body, campo);
        // An empty string counts as missing, but a value made only of spaces passes.
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException("Campo '" + campo + "' obrigatório.");
        }
        return v;
    }

    /**
     * The map is mutable, so callers can add extra keys such as "arquivo" or "mensagem".
     */
    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "ok");
        return m;
    }
}
