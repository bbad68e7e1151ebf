/*
 * Exposes the NFC-e engine over HTTP. Emission requests go to the queue service and are answered
 * at once with the stored document's view. Lookups, cancellation, number voiding, printing and
 * SEFAZ queries delegate to the event, print and queue services, while configuration reads and
 * partial updates go through the configuration manager. Path ids are resolved by localizar as
 * access key, numeric id or ticket. IllegalArgumentException maps to 400, IllegalStateException to
 * 422 and anything else to 500, all in the JSON error shape built by erro.
 */
package br.com.garvotor.equipamentos.nfce.controller;

import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfce;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfceManager;
import br.com.garvotor.equipamentos.nfce.model.NfceDocumento;
import br.com.garvotor.equipamentos.nfce.model.NfceStatus;
import br.com.garvotor.equipamentos.nfce.repository.NfceDocumentoRepository;
import br.com.garvotor.equipamentos.nfce.service.NfceEventoService;
import br.com.garvotor.equipamentos.nfce.service.NfceFilaService;
import br.com.garvotor.equipamentos.nfce.service.NfceImpressaoService;
import br.com.garvotor.equipamentos.nfce.service.NfceSefazConfigService;
import br.com.garvotor.equipamentos.nfce.util.NfceChaveUtil;
import br.com.garvotor.equipamentos.nfce.util.NfceXmlUtil;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * API REST assíncrona do emissor de NFC-e.
 *
 * <p>{@code POST /api/nfce/emitir} recebe o XML e responde <b>na hora</b>
 * com um ticket (HTTP 202): a nota é colocada numa fila interna e o
 * cliente acompanha a situação consultando o ticket.
 */
@RestController
@RequestMapping("/api/nfce")
@CrossOrigin(origins = "*", methods = {RequestMethod.GET, RequestMethod.POST, RequestMethod.OPTIONS})
public class NfceController {

    private static final Logger log = LoggerFactory.getLogger(NfceController.class);

    private final NfceFilaService fila;
    private final NfceEventoService eventos;
    private final NfceImpressaoService impressao;
    private final NfceDocumentoRepository repository;
    private final NfceSefazConfigService sefazConfig;
    private final ConfiguracaoNfceManager configManager;

    public NfceController(NfceFilaService fila,
                          NfceEventoService eventos,
                          NfceImpressaoService impressao,
                          NfceDocumentoRepository repository,
                          NfceSefazConfigService sefazConfig,
                          ConfiguracaoNfceManager configManager) {
        this.fila = fila;
        this.eventos = eventos;
        this.impressao = impressao;
        this.repository = repository;
        this.sefazConfig = sefazConfig;
        this.configManager = configManager;
    }

  // ------------------------------------------------------ emissão

    /** Recebe o XML em JSON: {@code {"xml": "...", "imprimir": true}}. */
    @PostMapping(value = "/emitir", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> emitirJson(@RequestBody Map<String, Object> body) {
        // Both values are read as Objects and converted with toString, so imprimir may be a JSON
        // boolean or a string. Boolean.valueOf gives true only for "true" in any case. An absent
        // imprimir stays null and is passed on as null.
        Object xml = body.get("xml");
        Object imprimir = body.get("imprimir");
        return emitir(xml == null ? null : xml.toString(),
                imprimir == null ? null : Boolean.valueOf(imprimir.toString()));
    }

  /**
   * Recebe o XML da nota como texto.
   *
   * @return HTTP 202 com o ticket de acompanhamento, ou 200 se a nota já
   *         havia sido recebida.
   */
    @PostMapping(value = "/emitir", consumes = {MediaType.APPLICATION_XML_VALUE, MediaType.TEXT_XML_VALUE,
            MediaType.TEXT_PLAIN_VALUE})
    public ResponseEntity<Map<String, Object>> emitirXml(
            @RequestBody String xml,
            @RequestParam(value = "imprimir", required = false) Boolean imprimir) {
        // The raw body is the XML itself. imprimir comes from the query string and is null when
        // absent.
        return emitir(xml, imprimir);
    }

    /** Lógica compartilhada pelo envio do XML via JSON ou em texto. */
    private ResponseEntity<Map<String, Object>> emitir(String xml, Boolean imprimir) {
        // Null or blank XML is rejected with 400 before anything is queued.
        if (xml == null || xml.trim().isEmpty()) {
            return erro(HttpStatus.BAD_REQUEST, "Campo 'xml' obrigatório.");
        }
        // enfileirar returns the document plus a flag saying whether the note was already known. A
        // repeat answers 200 with duplicado true, a new note answers 202, and neither response
        // includes the XML.
        NfceFilaService.Enfileirado r = fila.enfileirar(xml, imprimir);
        Map<String, Object> resp = visao(r.documento, false);
        resp.put("duplicado", r.existente);
        return ResponseEntity.status(r.existente ? HttpStatus.OK : HttpStatus.ACCEPTED).body(resp);
    }

  // ---------------------------------------------------- consultas

    /**
   * Situação da nota (autorizada, rejeitada, contingência...).
   *
   * @param incluirXml se {@code true}, devolve o XML da nota no campo
   *                   {@code xml}.
   */
    @GetMapping("/{id}")
    public ResponseEntity<Map<String, Object>> consultar(@PathVariable String id,
                                                         @RequestParam(value = "xml", defaultValue = "true") boolean incluirXml) {
        // The XML is included by default; xml=false gives a lighter status poll. Literal GET paths
        // such as /fila and /configuracao are more specific than /{id}, so Spring routes them to
        // their own methods rather than here.
        return localizar(id)
                .map(d -> ResponseEntity.ok(visao(d, incluirXml)))
                .orElseGet(() -> erro(HttpStatus.NOT_FOUND, "NFC-e não encontrada: " + id));
    }

    /** Baixa o XML da nota (download). */
    @GetMapping(value = "/{id}/xml", produces = MediaType.APPLICATION_XML_VALUE)
    public ResponseEntity<String> xml(@PathVariable String id) {
        Optional<NfceDocumento> doc = localizar(id);
        // A document that is found can still yield null from xmlParaEntrega. The 404 text then
        // names its status instead of saying it was not found.
        String xml = doc.map(NfceXmlUtil::xmlParaEntrega).orElse(null);
        if (xml == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).contentType(MediaType.TEXT_PLAIN)
                    .body(doc.isPresent()
                            ? "XML indisponível na situação " + doc.get().getStatus()
                            : "NFC-e não encontrada");
        }
        // doc is present here because an absent document already produced a null xml above. The
        // file name is built from the access key.
        return ResponseEntity.ok()
                .header("Content-Disposition", "inline; filename=\"NFCe" + doc.get().getChave() + ".xml\"")
                .body(xml);
    }

  // ---------------------------------------------- cancelamento

    /**
   * Cancela uma nota emitida pelo motor, localizada por id/ticket/chave.
   *
   * body: {@code {"justificativa":"Cancelamento de venda"}}
   */
    @PostMapping("/{id}/cancelar")
    public ResponseEntity<Map<String, Object>> cancelar(@PathVariable String id,
                                                        @RequestBody Map<String, Object> body) {
        Optional<NfceDocumento> docOpt = localizar(id);
        // Only documents this engine stores can be cancelled through this route; the message
        // points callers to the key-and-protocol route instead.
        if (!docOpt.isPresent()) {
            return erro(HttpStatus.NOT_FOUND, "NFC-e não encontrada: " + id
                    + ". Para nota emitida fora do motor use POST /api/nfce/cancelar com chave e protocolo.");
        }
        // The document is passed with null key and protocol. A missing justificativa arrives at
        // the service as null.
        return respostaEvento(eventos.cancelar(docOpt.get(), null, null, texto(body, "justificativa")));
    }

    /**
   * Cancela uma nota emitida fora do motor informando os dados diretamente.
   *
   * body: {@code {"chave":"...", "protocolo":"...", "justificativa":"..."}}
   */
    @PostMapping("/cancelar")
    public ResponseEntity<Map<String, Object>> cancelarPorChave(@RequestBody Map<String, Object> body) {
        String chave = texto(body, "chave");
        NfceDocumento doc = null;
        if (chave != null) {
            // A local document is attached only when the first match for the normalized key is
            // AUTORIZADA. Otherwise doc stays null, and the service gets the key and protocol
            // exactly as sent in the body.
            List<NfceDocumento> docs = repository.findPorChave(NfceChaveUtil.normalizar(chave));
            if (!docs.isEmpty() && docs.get(0).getStatus() == NfceStatus.AUTORIZADA) {
                doc = docs.get(0);
            }
        }
        return respostaEvento(eventos.cancelar(doc, chave, texto(body, "protocolo"), texto(body, "justificativa")));
    }

  // ---------------------------------------------- inutilização

    /**
   * Inutiliza uma faixa de números de NFC-e de uma série.
   *
   * body: {@code {"serie":1, "numeroInicial":100, "numeroFinal":110,
   *                "justificativa":"Pulo de numeração", "cnpj":"..."}}
   */
    @PostMapping("/inutilizar")
    public ResponseEntity<Map<String, Object>> inutilizar(@RequestBody Map<String, Object> body) {
        // Each numeric field goes through inteiro, evaluated left to right. The first missing or
        // non-integer one among serie, numeroInicial and numeroFinal fails with 400 before the
        // service is called. justificativa and cnpj may be null.
        return respostaEvento(eventos.inutilizar(
                inteiro(body, "serie"),
                inteiro(body, "numeroInicial"),
                inteiro(body, "numeroFinal"),
                texto(body, "justificativa"),
                texto(body, "cnpj")));
    }

  // ----------------------------------------------- impressão/DANFCE

    /**
   * Imprime o DANFCE de uma nota.
   *
   * body: {@code {"vias": 2}} — opcional; uma via se omitido.
   */
    @PostMapping("/{id}/imprimir")
    public ResponseEntity<Map<String, Object>> imprimir(@PathVariable String id,
                                                        @RequestBody(required = false) Map<String, Object> body) throws Exception {
        Optional<NfceDocumento> doc = localizar(id);
        if (!doc.isPresent()) {
            return erro(HttpStatus.NOT_FOUND, "NFC-e não encontrada: " + id);
        }
        // vias defaults to 1 when the body or the field is absent. A present value follows
        // inteiro's rules, so {"vias": 2.0} prints 2 copies and {"vias": 2.5} gives 400.
        int vias = (body != null && body.get("vias") != null) ? inteiro(body, "vias") : 1;
        impressao.imprimir(doc.get(), vias, "API");
        return ResponseEntity.ok(Collections.singletonMap("status", "ok"));
    }

  // ------------------------------------------ operação/consultas SEFAZ

    /** Status do serviço. */
    @GetMapping("/status-servico")
    public Map<String, Object> statusServico() {
        return eventos.statusServico();
    }

    /** Consulta uma chave na SEFAZ. */
    @GetMapping("/consultar/{chave}")
    public Map<String, Object> consultarSefaz(@PathVariable String chave) {
        return eventos.consultarChave(chave);
    }

    /** Resumo da fila interna. */
    @GetMapping("/fila")
    public Map<String, Object> resumoFila() {
        return fila.resumo();
    }

    /** Força o disparo imediato de uma retransmissão da fila. */
    @PostMapping("/fila/retransmitir")
    public Map<String, Object> retransmitir() {
        // Retransmission is requested first, then the queue summary is read right after the call
        // and returned.
        fila.retransmitirAgora();
        return fila.resumo();
    }

  // -------------------------------------------------- configuração

    /** Devolve a configuração atual (sem expor o CSC em texto claro). */
    @GetMapping("/configuracao")
    public Map<String, Object> configuracao() {
        // Secrets are reported only as flags: cscInformado and apiKeyAtiva say whether a value is
        // set, and the certificate password is not included. Certificate details come from
        // sefazConfig only when a certificate file is configured; otherwise the field is null.
        ConfiguracaoNfce c = configManager.getConfiguracao();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("configurada", c.isConfigurada());
        m.put("uf", c.getUf());
        m.put("ambiente", c.getAmbiente());
        m.put("cnpj", c.getCnpj());
        m.put("idToken", c.getIdToken());
        m.put("cscInformado", c.getCsc() != null && !c.getCsc().isEmpty());
        m.put("versaoQrCode", c.getVersaoQrCode());
        m.put("contingenciaAutomatica", c.isContingenciaAutomatica());
        m.put("intervaloRetransmissaoSegundos", c.getIntervaloRetransmissaoSegundos());
        m.put("timeoutSegundos", c.getTimeoutSegundos());
        m.put("imprimirAutomatico", c.isImprimirAutomatico());
        m.put("impressoraDestino", c.getImpressoraDestino());
        m.put("larguraPapel", c.getLarguraPapel());
        m.put("viasContingencia", c.getViasContingencia());
        m.put("apiKeyAtiva", c.getApiKey() != null && !c.getApiKey().isEmpty());
        m.put("certificado", (c.getCertificadoArquivo() == null || c.getCertificadoArquivo().isEmpty())
                ? null : sefazConfig.resumoCertificado());
        return m;
    }

    /**
   * Atualiza a configuração do emissor. Campos omitidos são preservados.
   * Pode receber o certificado em {@code certificadoBase64} (opcional
   * {@code certificadoNome}) e a senha em {@code certificadoSenha}.
   */
    @PostMapping("/configuracao")
    public Map<String, Object> salvarConfiguracao(@RequestBody Map<String, Object> body) {
        // Changes are applied to the object returned by copia and handed to salvar only at the
        // end, so an exception midway stops before salvar is called.
        ConfiguracaoNfce c = configManager.getConfiguracao().copia();
        // Only keys present in the body are applied, so omitted fields keep their current value. A
        // present key holding JSON null stores null for text fields and fails with 400 for numeric
        // fields through inteiro.
        if (body.containsKey("uf")) {
            c.setUf(texto(body, "uf").toUpperCase());
        }
        if (body.containsKey("ambiente")) {
            c.setAmbiente(inteiro(body, "ambiente"));
        }
        if (body.containsKey("cnpj")) {
            c.setCnpj(texto(body, "cnpj"));
        }
        if (body.containsKey("idToken")) {
            c.setIdToken(texto(body, "idToken"));
        }
        if (body.containsKey("csc")) {
            c.setCsc(texto(body, "csc"));
        }
        if (body.containsKey("versaoQrCode")) {
            c.setVersaoQrCode(inteiro(body, "versaoQrCode"));
        }
        if (body.containsKey("contingenciaAutomatica")) {
            // Boolean.parseBoolean accepts a JSON boolean or a string. Anything other than "true"
            // in any case, null included, sets false.
            c.setContingenciaAutomatica(Boolean.parseBoolean(texto(body, "contingenciaAutomatica")));
        }
        if (body.containsKey("intervaloRetransmissaoSegundos")) {
            c.setIntervaloRetransmissaoSegundos(inteiro(body, "intervaloRetransmissaoSegundos"));
        }
        if (body.containsKey("timeoutSegundos")) {
            c.setTimeoutSegundos(inteiro(body, "timeoutSegundos"));
        }
        if (body.containsKey("imprimirAutomatico")) {
            c.setImprimirAutomatico(Boolean.parseBoolean(texto(body, "imprimirAutomatico")));
        }
        if (body.containsKey("impressoraDestino")) {
            c.setImpressoraDestino(texto(body, "impressoraDestino"));
        }
        if (body.containsKey("larguraPapel")) {
            c.setLarguraPapel(inteiro(body, "larguraPapel"));
        }
        if (body.containsKey("viasContingencia")) {
            c.setViasContingencia(inteiro(body, "viasContingencia"));
        }
        if (body.containsKey("apiKey")) {
            c.setApiKey(texto(body, "apiKey"));
        }

 // certificado enviado em base64
        if (body.containsKey("certificadoBase64")) {
            // Whitespace such as line breaks is stripped before decoding. Invalid base64 makes the
            // decoder throw IllegalArgumentException, which is answered as 400.
            byte[] conteudo = Base64.getDecoder().decode(
                    texto(body, "certificadoBase64").replaceAll("\\s", ""));
            String senha = texto(body, "certificadoSenha");
            // The imported file reference replaces the certificate file, and the same password is
            // stored with it.
            c.setCertificadoArquivo(
                    sefazConfig.importarCertificado(conteudo, texto(body, "certificadoNome"), senha));
            c.setCertificadoSenha(senha);
            // The CNPJ is taken from the certificate only when none is configured and none was
            // sent in this request. This works because cnpj is applied earlier in this method, so
            // a CNPJ sent in the body wins.
            if (c.getCnpj() == null || c.getCnpj().isEmpty()) {
                c.setCnpj(String.valueOf(sefazConfig.carregarCertificado(c.getCertificadoArquivo(), senha).getCnpjCpf()));
            }
        } else if (body.containsKey("certificadoSenha")) {
            // Without a new certificate, the password alone can be changed for the existing file.
            c.setCertificadoSenha(texto(body, "certificadoSenha"));
        }

        configManager.salvar(c);
        // The response is rebuilt through configuracao(), so it shows what the manager holds after
        // saving, with secrets still masked.
        return configuracao();
    }

  // ----------------------------------------------------------- erros

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> tratarArgumento(IllegalArgumentException e) {
        // Handles argument errors raised here, such as from inteiro or Base64 decoding, or by any
        // called service. It returns 400 with the exception message.
        return erro(HttpStatus.BAD_REQUEST, e.getMessage());
    }

    // Maps to 422, the same status respostaEvento uses for events that did not succeed.
    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, Object>> tratarEstado(IllegalStateException e) {
        return erro(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
    }

    // Catch-all that logs with the stack trace and returns 500 with the exception message, which
    // may be null.
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Map<String, Object>> tratarGeral(Exception e) {
        log.error("Erro na API NFC-e: {}", e.getMessage(), e);
        return erro(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
    }

  // =========================================================== helpers

    /** Localiza por id, ticket ou chave de acesso. */
    private Optional<NfceDocumento> localizar(String id) {
        if (id == null) {
            return Optional.empty();
        }
        String valor = id.trim();
        // The access-key test runs first. Next, up to 18 digits are read as a numeric id; that
        // length always fits in a long, so Long.valueOf cannot overflow. Any other text is looked
        // up as a ticket.
        if (NfceChaveUtil.pareceChave(valor)) {
            List<NfceDocumento> docs = repository.findPorChave(NfceChaveUtil.normalizar(valor));
            // When several documents share a key, the first one the repository returns is used.
            return docs.isEmpty() ? Optional.empty() : Optional.of(docs.get(0));
        }
        if (valor.matches("\\d{1,18}")) {
            return repository.findById(Long.valueOf(valor));
        }
        return repository.findByTicket(valor);
    }

    private Map<String, Object> visao(NfceDocumento d, boolean incluirXml) {
        // LinkedHashMap keeps fields in insertion order in the JSON. chaveOriginal,
        // protocoloCancelamento, posicaoFila and xmlCancelamento appear only in the cases tested
        // below, so clients must allow for their absence.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ticket", d.getTicket());
        m.put("id", d.getId());
        m.put("status", d.getStatus().name());
        m.put("finalizado", d.getStatus().isFinal());
        m.put("chave", d.getChave());
        // chaveOriginal is shown only when it differs from the current key.
        if (d.getChaveOriginal() != null && !d.getChaveOriginal().equals(d.getChave())) {
            m.put("chaveOriginal", d.getChaveOriginal());
        }
        m.put("numero", d.getNumero());
        m.put("serie", d.getSerie());
        m.put("dataEmissao", d.getDataEmissao());
        m.put("contingencia", d.isContingencia());
        m.put("cStat", d.getCStat());
        m.put("xMotivo", d.getXMotivo());
        m.put("protocolo", d.getProtocolo());
        m.put("dataAutorizacao", d.getDataAutorizacao());
        if (d.getProtocoloCancelamento() != null) {
            m.put("protocoloCancelamento", d.getProtocoloCancelamento());
        }
  // posição na fila
        if (d.getStatus() == NfceStatus.NA_FILA) {
            // The queue is asked for a position only while the document is NA_FILA.
            m.put("posicaoFila", fila.posicaoNaFila(d));
        }
        // String.valueOf turns a null receipt date into the text "null" instead of omitting it.
        m.put("dataRecebimento", String.valueOf(d.getDataRecebimento()));
        if (incluirXml) {
            // The XML comes from xmlParaEntrega and may be null, which is still written as a
            // field.
            m.put("xml", NfceXmlUtil.xmlParaEntrega(d));
            if (d.getXmlCancelamento() != null) {
                m.put("xmlCancelamento", d.getXmlCancelamento());
            }
        }
        return m;
    }

    private ResponseEntity<Map<String, Object>> respostaEvento(Map<String, Object> resultado) {
        // Only a sucesso value that equals Boolean.TRUE gives 200. A missing key, false or the
        // string "true" gives 422.
        boolean ok = Boolean.TRUE.equals(resultado.get("sucesso"));
        return ResponseEntity.status(ok ? HttpStatus.OK : HttpStatus.UNPROCESSABLE_ENTITY).body(resultado);
    }

    private static ResponseEntity<Map<String, Object>> erro(HttpStatus status, String mensagem) {
        // Every error body has the same two fields, status fixed to "erro" and erro holding the
        // message, whatever HTTP status is used.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "erro");
        m.put("erro", mensagem);
        return ResponseEntity.status(status).body(m);
    }

    private static String texto(Map<String, Object> body, String campo) {
        // A null body and a missing or null field both give null. Other values go through
        // toString, so numbers become text such as "1" or "1.0".
        Object v = (body == null) ? null : body.get(campo);
        return v == null ? null : v.toString();
    }

    private static int inteiro(Map<String, Object> body, String campo) {
        String v = texto(body, campo);
        if (v == null) {
            throw new IllegalArgumentException("Campo '" + campo + "' obrigatório.");
        }
        try {
            // BigDecimal accepts JSON numbers and numeric strings, and intValueExact rejects
            // fractions and values outside int range. Example: 110 and "110" give 110, and 1.0
            // gives 1, while 1.5 and 3000000000 give 400.
            return new BigDecimal(v.trim()).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("Campo '" + campo + "' deve ser um número inteiro.");
        }
    }
}
