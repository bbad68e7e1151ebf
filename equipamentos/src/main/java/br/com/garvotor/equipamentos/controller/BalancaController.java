/*
 * Exposes the scale over HTTP. GET /peso returns the current reading from BalancaService. POST
 * /balanca/arquivo hands the request text to BalancaArquivoService and returns the path that
 * service reports. A missing "conteudo" becomes a 400 through ApiErros, and an IOException from
 * writing reaches the generic 500 handler.
 */
package br.com.garvotor.equipamentos.controller;

import br.com.garvotor.equipamentos.service.BalancaArquivoService;
import br.com.garvotor.equipamentos.service.BalancaService;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * API da balança: leitura de peso e gravação do arquivo da balança MGV.
 */
@RestController
@CrossOrigin(origins = "*")
public class BalancaController {

    private final BalancaService balancaService;
    private final BalancaArquivoService arquivoService;

    public BalancaController(BalancaService balancaService, BalancaArquivoService arquivoService) {
        this.balancaService = balancaService;
        this.arquivoService = arquivoService;
    }

    /** {@code {"peso": 0.542}}; -10 quando a leitura falha. */
    @GetMapping("/peso")
    public Map<String, Object> peso() {
        // The value is whatever lerPeso returns, including the failure value, so a failed reading
        // still answers 200.
        return Collections.singletonMap("peso", balancaService.lerPeso());
    }

    /** body: {@code {"conteudo": "...", "nome": "ITENSMGV.TXT"}} — {@code nome} opcional. */
    @PostMapping("/balanca/arquivo")
    public Map<String, Object> salvarArquivo(@RequestBody Map<String, Object> body) throws IOException {
        // "conteudo" is validated before "nome" is read. An absent "nome" is passed on as null.
        String caminho = arquivoService.salvarArquivo(ApiErros.obrigatorio(body, "conteudo"),
                ApiErros.texto(body, "nome"));
        Map<String, Object> m = ApiErros.ok();
        m.put("arquivo", caminho);
        return m;
    }
}
