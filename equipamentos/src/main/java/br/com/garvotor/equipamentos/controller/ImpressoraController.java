package br.com.garvotor.equipamentos.controller;

import br.com.garvotor.equipamentos.service.ImpressoraService;

import java.util.Collections;
import java.util.Map;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * API das impressoras: cupom, impressão direcionada por destino ou nome,
 * produção e etiquetas.
 */
@RestController
@CrossOrigin(origins = "*")
public class ImpressoraController {

    private final ImpressoraService impressoraService;

    public ImpressoraController(ImpressoraService impressoraService) {
        this.impressoraService = impressoraService;
    }

    /** body: {@code {"imprimir": "..."}} na impressora ESC/POS do cliente. */
    @PostMapping("/imprimir")
    public Map<String, Object> imprimir(@RequestBody Map<String, Object> body) throws Exception {
        impressoraService.imprimir(ApiErros.obrigatorio(body, "imprimir"));
        return ApiErros.ok();
    }

    /**
     * body: {@code {"impressora": "delivery", "imprimir": "..."}}; para um nome ou
     * IP de impressora, {@code porta} é a porta RAW (opcional).
     */
    @PostMapping("/imprimir/impressora")
    public Map<String, Object> imprimirImpressora(@RequestBody Map<String, Object> body) throws Exception {
        impressoraService.imprimirImpressora(ApiErros.texto(body, "impressora"), ApiErros.texto(body, "porta"),
                ApiErros.obrigatorio(body, "imprimir"));
        return ApiErros.ok();
    }

    /** Impressoras instaladas no sistema. */
    @GetMapping("/imprimir/impressoras")
    public Map<String, Object> impressoras() {
        return Collections.singletonMap("impressoras", impressoraService.listarImpressoras());
    }

    /** body: {@code {"imprimir": "..."}} na impressora de produção, sem conversão. */
    @PostMapping("/imprimir/producao")
    public Map<String, Object> imprimirProducao(@RequestBody Map<String, Object> body) throws Exception {
        impressoraService.imprimirProducaoRaw(ApiErros.obrigatorio(body, "imprimir"));
        return ApiErros.ok();
    }

    /** body: {@code {"imprimir": "..."}} na impressora de etiquetas. */
    @PostMapping("/etiqueta")
    public Map<String, Object> etiqueta(@RequestBody Map<String, Object> body) throws Exception {
        impressoraService.imprimirEtiqueta(ApiErros.obrigatorio(body, "imprimir"));
        return ApiErros.ok();
    }
}
