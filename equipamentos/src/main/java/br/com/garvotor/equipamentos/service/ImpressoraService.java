package br.com.garvotor.equipamentos.service;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImpressoraService {

    private static final Logger log = LoggerFactory.getLogger(ImpressoraService.class);

    private final ConfiguracaoManager configuracaoManager;

    @Autowired
    public ImpressoraService(ConfiguracaoManager configuracaoManager) {
        this.configuracaoManager = configuracaoManager;
    }

    public List<String> listarImpressoras() {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        List<String> nomes = new ArrayList<>(services.length);
        for (PrintService ps : services) {
            nomes.add(ps.getName());
        }
        log.debug("Impressoras encontradas: {}", nomes);
        return nomes;
    }

    public void imprimir(String conteudo) throws PrintException {
        byte[] bytes = conteudo.getBytes(StandardCharsets.ISO_8859_1);
        imprimirBytes(bytes);
    }

    /**
     * Envia o conteúdo diretamente para a impressora configurada em
     * "Impressora Produção", SEM converter {@code \\xHH}. O texto é enviado
     * como bytes ISO-8859-1, exatamente como recebido.
     *
     * @param conteudo conteúdo a ser enviado à impressora de produção
     * @throws PrintException quando o sistema não consegue abrir o job de impressão
     * @throws IllegalStateException quando a impressora produção não está configurada
     */
    public void imprimirProducaoRaw(String conteudo) throws PrintException {
        String nomeImpressora = configuracaoManager.getConfiguracao().getImpressoraProducaoNome();
        if (nomeImpressora == null || nomeImpressora.trim().isEmpty()) {
            throw new IllegalStateException(
                    "Nenhuma impressora de produção configurada. Configure o nome em "
                    + "'Impressora Produção' nas configurações.");
        }
        PrintService alvo = encontrarImpressora(nomeImpressora.trim());
        if (alvo == null) {
            throw new IllegalStateException(
                    "Impressora de produção não encontrada: '" + nomeImpressora + "'. "
                    + "Verifique se ela está instalada em Dispositivos e Impressoras.");
        }
        byte[] bytes = conteudo.getBytes(StandardCharsets.ISO_8859_1);
        log.info("Enviando {} bytes (raw) para a impressora de produção '{}'",
                bytes.length, nomeImpressora);
        DocPrintJob job = alvo.createPrintJob();
        Doc doc = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
        job.print(doc, new HashPrintRequestAttributeSet());
        log.info("Impressão raw de produção enviada com sucesso para '{}'",
                nomeImpressora);
    }

    /**
     * Envia uma etiqueta para a impressora configurada em "Impressora Etiquetas"
     * (aba "Etiquetas" das configurações), SEM converter {@code \\xHH}. O
     * conteúdo deve vir já pronto com os comandos da impressora nele.
     *
     * @param conteudo payload textual pronto para a impressora-alvo
     * @throws PrintException quando o sistema não consegue abrir o job de impressão
     * @throws IllegalStateException quando a impressora de etiquetas não está configurada
     */
    public void imprimirEtiqueta(String conteudo) throws PrintException {
        String nomeImpressora = configuracaoManager.getConfiguracao().getImpressoraEtiquetaNome();
        if (nomeImpressora == null || nomeImpressora.trim().isEmpty()) {
            throw new IllegalStateException(
                    "Nenhuma impressora de etiquetas configurada. Configure o nome na aba "
                    + "'Etiquetas' das configurações.");
        }
        PrintService alvo = encontrarImpressora(nomeImpressora.trim());
        if (alvo == null) {
            throw new IllegalStateException(
                    "Impressora de etiquetas não encontrada: '" + nomeImpressora + "'. "
                    + "Verifique se ela está instalada em Dispositivos e Impressoras.");
        }
        byte[] bytes = conteudo.getBytes(StandardCharsets.ISO_8859_1);
        log.info("Enviando {} bytes (raw) para a impressora de etiquetas '{}'",
                bytes.length, nomeImpressora);
        DocPrintJob job = alvo.createPrintJob();
        Doc doc = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
        job.print(doc, new HashPrintRequestAttributeSet());
        log.info("Impressão de etiqueta enviada com sucesso para '{}'", nomeImpressora);
    }

    public void imprimirTeste() throws PrintException {
        byte[] bytes = gerarTesteESCPOS();
        imprimirBytes(bytes);
    }

    /**
     * Imprime um cupom de teste ESC/POS numa impressora específica (por nome).
     * Se {@code nomeImpressora} estiver vazio, lança erro — o teste não tem
     * caminho de fallback.
     */
    public void imprimirTeste(String nomeImpressora) throws PrintException {
        if (nomeImpressora == null || nomeImpressora.trim().isEmpty()) {
            throw new IllegalStateException("Nenhuma impressora informada para o teste.");
        }
        PrintService alvo = encontrarImpressora(nomeImpressora.trim());
        if (alvo == null) {
            throw new IllegalStateException("Impressora não encontrada: '" + nomeImpressora + "'.");
        }
        byte[] bytes = gerarTesteESCPOS();
        log.info("Enviando {} bytes de teste para a impressora '{}'", bytes.length, nomeImpressora);
        DocPrintJob job = alvo.createPrintJob();
        Doc doc = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
        job.print(doc, new HashPrintRequestAttributeSet());
        log.info("Cupom de teste enviado com sucesso.");
    }

    public void imprimirCupomProducao(String numeroPedido, String nomeCliente, String observacao) throws PrintException {
        String nomeImpressora = configuracaoManager.getConfiguracao().getImpressoraProducaoNome();
        if (nomeImpressora == null || nomeImpressora.trim().isEmpty()) {
            throw new IllegalStateException(
                    "Nenhuma impressora de produção configurada. Configure o nome em "
                    + "'Impressora Produção' nas configurações.");
        }
        PrintService alvo = encontrarImpressora(nomeImpressora.trim());
        if (alvo == null) {
            throw new IllegalStateException(
                    "Impressora de produção não encontrada: '" + nomeImpressora + "'. "
                    + "Verifique se ela está instalada em Dispositivos e Impressoras.");
        }
        byte[] bytes = gerarCupomProducaoESCPOS(numeroPedido, nomeCliente, observacao);
        log.info("Enviando cupom de produção ({} bytes) para '{}'", bytes.length, nomeImpressora);
        DocPrintJob job = alvo.createPrintJob();
        Doc doc = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
        job.print(doc, new HashPrintRequestAttributeSet());
        log.info("Cupom de produção enviado com sucesso para '{}'", nomeImpressora);
    }

    // ════════════════════════════════════════════════════════════════════
    //  SUPORTE A IMPRESSORAS COM NOME + IP + PORTA
    // ════════════════════════════════════════════════════════════════════

    /** Aliases fixos de destino reconhecidos como campo {@code impressora} numa chamada RAW. */
    public static final Set<String> DESTINOS = new HashSet<>(
            Arrays.asList("cupom", "bar", "delivery", "cozinha"));

    /**
     * Imprime num destino genérico: se {@code alvo} é um alias fixo (cupom/bar/delivery/
     * cozinha), usa a impressora+porta cadastrada no ConfiguracaoBalanca; senão, trata
     * {@code alvo} como NOME de impressora (Windows/CUPS) e usa {@code portaRaw} se houver
     * (RAW Ethernet) ou cai no spooler quando não há porta.
     */
    public void imprimirImpressora(String alvo, String portaRaw, String conteudo) throws Exception {
        if (alvo == null || alvo.trim().isEmpty()) {
            throw new IllegalStateException("Campo 'impressora' (alias ou nome) ausente.");
        }
        String chave = alvo.trim().toLowerCase();
        String nome;
        String porta;
        if (DESTINOS.contains(chave)) {
            String[] cfg = resolverDestino(chave);
            nome = cfg[0];
            porta = cfg[1];
            if (nome == null || nome.trim().isEmpty()) {
                throw new IllegalStateException(
                        "Nenhuma impressora cadastrada para o destino '" + chave
                        + "'. Configure na aba 'Impressão (4 vias)'.");
            }
        } else {
            nome = alvo.trim();
            porta = portaRaw;
        }
        imprimirEm(nome, porta, conteudo);
    }

    /**
     * Imprime num destino pelo alias fixo, usando a impressora+porta cadastrada no
     * ConfiguracaoBalanca. Se o destino pedido não tem impressora cadastrada, cai
     * no "cupom"; se nem o "cupom" estiver cadastrado, lança erro.
     */
    public void imprimirPorDestino(String destino, String conteudo) throws Exception {
        String[] cfg = destinoCadastrado(destino);
        imprimirEm(cfg[0], cfg[1], conteudo);
    }

    /**
     * Forma em bytes de {@link #imprimirPorDestino}: mesmo destino e mesmo
     * fallback para o "cupom", sem a conversão textual de {@code \\xHH}.
     */
    public void imprimirBytesPorDestino(String destino, byte[] dados) throws Exception {
        String[] cfg = destinoCadastrado(destino);
        enviarBytes(cfg[0], cfg[1], dados);
    }

    /** {@code [nome, porta]} do destino, ou do "cupom" quando o destino não tem impressora. */
    private String[] destinoCadastrado(String destino) {
        String chave = destino == null ? "" : destino.trim().toLowerCase();
        if (!DESTINOS.contains(chave)) {
            chave = "cupom";
        }
        String[] cfg = resolverDestino(chave);
        String nome = cfg[0];
        if (nome == null || nome.trim().isEmpty()) {
            cfg = resolverDestino("cupom");
            nome = cfg[0];
        }
        if (nome == null || nome.trim().isEmpty()) {
            throw new IllegalStateException(
                    "Nenhuma impressora cadastrada para o destino '" + chave
                    + "' (nem para 'cupom'). Configure na aba 'Impressão (4 vias)'.");
        }
        return cfg;
    }

    /** Devolve {@code [nome, porta]} cadastrados para o destino; destinos desconhecidos usam o "cupom". */
    public String[] resolverDestino(String destino) {
        ConfiguracaoBalanca c = configuracaoManager.getConfiguracao();
        switch (destino == null ? "" : destino.trim().toLowerCase()) {
            case "bar":      return new String[] { c.getImpressoraBarNome(), c.getImpressoraBarPorta() };
            case "delivery": return new String[] { c.getImpressoraDeliveryNome(), c.getImpressoraDeliveryPorta() };
            case "cozinha":  return new String[] { c.getImpressoraCozinhaNome(), c.getImpressoraCozinhaPorta() };
            case "cupom":
            default:         return new String[] { c.getImpressoraCupomNome(), c.getImpressoraCupomPorta() };
        }
    }

    /** Núcleo: envia {@code conteudo} por socket TCP se houver porta, senão pelo spooler da impressora com esse nome. */
    private void imprimirEm(String nomeImpressora, String portaRaw, String conteudo) throws Exception {
        // Converte escapes textuais (\xHH, \n, \r, \t, \\) em bytes ISO-8859-1.
        enviarBytes(nomeImpressora, portaRaw, converterEscPos(conteudo));
    }

    /** Envia os bytes por socket TCP se houver porta, senão pelo spooler da impressora com esse nome. */
    private void enviarBytes(String nomeImpressora, String portaRaw, byte[] bytes) throws Exception {
        if (portaRaw != null && !portaRaw.trim().isEmpty()) {
            // RAW Ethernet: a PORTA é um número de TCP cru (9100 = porta de impressão padrão
            // das térmicas de rede, ou 9101/9102). Porta NÃO é nome de impressora do Windows.
            // Valida PRIMEIRO pra dar uma mensagem clara quando a porta não é numérica.
            int porta;
            try {
                porta = Integer.parseInt(portaRaw.trim());
            } catch (NumberFormatException e) {
                throw new IllegalStateException(
                        "Porta RAW inválida: '" + portaRaw + "'. A porta deve ser um NÚMERO "
                        + "(ex.: 9100), usada só para impressora de REDE — informe o IP no campo da "
                        + "impressora. Para imprimir numa impressora instalada no Windows (USB), deixe "
                        + "a porta VAZIA e selecione a impressora na lista.");
            }
            if (porta < 1 || porta > 65535) {
                throw new IllegalStateException("Porta RAW fora do intervalo válido (1–65535): " + porta);
            }
            log.info("Enviando {} bytes (RAW) para {}:{}", bytes.length, nomeImpressora, porta);
            try (Socket socket = new Socket(nomeImpressora, porta)) {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            }
            log.info("Impressão RAW enviada com sucesso para {}:{}", nomeImpressora, porta);
        } else {
            PrintService alvo = encontrarImpressora(nomeImpressora.trim());
            if (alvo == null) {
                throw new IllegalStateException(
                        "Impressora não encontrada: '" + nomeImpressora + "'. "
                        + "Verifique se ela está instalada em Dispositivos e Impressoras.");
            }
            log.info("Enviando {} bytes para a impressora '{}'", bytes.length, nomeImpressora);
            DocPrintJob job = alvo.createPrintJob();
            Doc doc = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
            job.print(doc, new HashPrintRequestAttributeSet());
            log.info("Impressão enviada com sucesso para '{}'", nomeImpressora);
        }
    }

    private byte[] converterEscPos(String dados) {
        if (dados == null || dados.isEmpty()) {
            return new byte[0];
        }

        StringBuilder result = new StringBuilder(dados.length());
        int i = 0;
        while (i < dados.length()) {
            if (i + 4 <= dados.length() && dados.charAt(i) == '\\' && dados.charAt(i + 1) == 'x') {
                try {
                    int value = Integer.parseInt(dados.substring(i + 2, i + 4), 16);
                    result.append((char) value);
                    i += 4;
                    continue;
                } catch (NumberFormatException e) {
                    // Invalid hex sequence, keeping as-is
                }
            }

            if (dados.charAt(i) == '\\' && i + 1 < dados.length()) {
                char next = dados.charAt(i + 1);
                switch (next) {
                    case '\\':
                        result.append('\\');
                        i += 2;
                        continue;
                    case 'n':
                        result.append('\n');
                        i += 2;
                        continue;
                    case 'r':
                        result.append('\r');
                        i += 2;
                        continue;
                    case 't':
                        result.append('\t');
                        i += 2;
                        continue;
                    default:
                        result.append(dados.charAt(i));
                        i++;
                        continue;
                }
            }

            result.append(dados.charAt(i));
            i++;
        }

        return result.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private void imprimirBytes(byte[] bytes) throws PrintException {
        String nomeImpressora = configuracaoManager.getConfiguracao().getImpressoraNome();

        if (nomeImpressora == null || nomeImpressora.trim().isEmpty()) {
            throw new IllegalStateException(
                    "Nenhuma impressora ESC/POS configurada. Configure o nome da impressora "
                    + "na aba 'Impressora ESC/POS'."
            );
        }

        PrintService alvo = encontrarImpressora(nomeImpressora.trim());

        if (alvo == null) {
            throw new IllegalStateException(
                    "Impressora não encontrada: '" + nomeImpressora + "'. "
                    + "Verifique se ela está instalada em Dispositivos e Impressoras."
            );
        }

        log.info("Enviando {} bytes para a impressora '{}'", bytes.length, nomeImpressora);

        DocPrintJob job = alvo.createPrintJob();
        Doc doc = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
        job.print(doc, new HashPrintRequestAttributeSet());

        log.info("Impressão enviada com sucesso.");
    }

    private PrintService encontrarImpressora(String nome) {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService ps : services) {
            if (ps.getName().equals(nome)) {
                return ps;
            }
        }
        return null;
    }

    /**
     * Gera um cupom de produção compacto para impressão ESC/POS<br>
     * Formato: #Pedido em fonte grande, nome do cliente em 2x, observação uma linha por linha do texto
     */
    private byte[] gerarCupomProducaoESCPOS(String numeroPedido, String nomeCliente, String observacao) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // ESC @ — Inicializar/resetar impressora (MUITO IMPORTANTE!)
            baos.write(new byte[]{0x1b, 0x40});

            // ── CABEÇALHO: "COZINHA" centralizado ──
            baos.write(new byte[]{0x1b, 0x61, 0x01}); // Centralizar
            baos.write(new byte[]{0x1d, 0x21, 0x33}); // Fonte grande (4x4)
            baos.write(new byte[]{0x1b, 0x45, 0x01}); // Negrito
            baos.write("COZINHA\n".getBytes(StandardCharsets.ISO_8859_1));
            baos.write(new byte[]{0x1d, 0x21, 0x00}); // Reset fonte
            baos.write(new byte[]{0x1b, 0x45, 0x00}); // Reset negrito

            baos.write("================================\n".getBytes(StandardCharsets.ISO_8859_1));

            // ── NÚMERO DO PEDIDO: "#001" centralizado, grande ──
            baos.write(new byte[]{0x1b, 0x61, 0x01}); // Centralizar
            baos.write(new byte[]{0x1d, 0x21, 0x11}); // Fonte grande (2x altura e 2x largura)
            baos.write(new byte[]{0x1b, 0x45, 0x01}); // Negrito
            baos.write("PEDIDO\n".getBytes(StandardCharsets.ISO_8859_1));
            // Fonte ainda maior para o número
            baos.write(new byte[]{0x1d, 0x21, 0x22}); // Fonte 3x3 (ainda maior)
            String numPed = (numeroPedido != null && !numeroPedido.trim().isEmpty()) ? numeroPedido.trim() : "---";
            baos.write(("#" + numPed + "\n").getBytes(StandardCharsets.ISO_8859_1));
            baos.write(new byte[]{0x1d, 0x21, 0x00}); // Reset fonte
            baos.write(new byte[]{0x1b, 0x45, 0x00}); // Reset negrito

            baos.write("--------------------------------\n".getBytes(StandardCharsets.ISO_8859_1));

            // ── NOME DO CLIENTE: alinhado à esquerda ──
            baos.write(new byte[]{0x1b, 0x61, 0x00}); // Esquerda para cliente
            baos.write(new byte[]{0x1d, 0x21, 0x01}); // Fonte 2x altura
            baos.write(new byte[]{0x1b, 0x45, 0x01}); // Negrito
            baos.write("CLIENTE:\n".getBytes(StandardCharsets.ISO_8859_1));
            baos.write(new byte[]{0x1b, 0x45, 0x00}); // Reset negrito

            baos.write(new byte[]{0x1d, 0x21, 0x11}); // Fonte maior para nome
            String nome = (nomeCliente != null && !nomeCliente.trim().isEmpty()) ? nomeCliente.trim() : "Balcao";
            baos.write((nome + "\n").getBytes(StandardCharsets.ISO_8859_1));
            baos.write(new byte[]{0x1d, 0x21, 0x00}); // Reset fonte

            // ── OBSERVAÇÃO: uma linha impressa por linha do texto ──
            if (observacao != null && !observacao.trim().isEmpty()) {
                baos.write("--------------------------------\n".getBytes(StandardCharsets.ISO_8859_1));
                baos.write(new byte[]{0x1b, 0x45, 0x01}); // Negrito
                baos.write(new byte[]{0x1d, 0x21, 0x01}); // Fonte 2x altura
                baos.write("OBS:\n".getBytes(StandardCharsets.ISO_8859_1));
                baos.write(new byte[]{0x1b, 0x45, 0x00}); // Reset negrito
                baos.write(new byte[]{0x1d, 0x21, 0x11}); // Fonte 2x altura e 2x largura

                String obs = observacao.trim();
                String[] linhas = obs.split("\n");
                for (String linha : linhas) {
                    baos.write((linha.trim() + "\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                baos.write(new byte[]{0x1d, 0x21, 0x00}); // Reset fonte
            }

            baos.write("================================\n".getBytes(StandardCharsets.ISO_8859_1));

            // ── Data/Hora ──
            baos.write(new byte[]{0x1b, 0x61, 0x01}); // Centralizar
            String dataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
            baos.write((dataHora + "\n").getBytes(StandardCharsets.ISO_8859_1));

            // ── Avanço e corte ──
            baos.write(new byte[]{0x0a, 0x0a, 0x0a, 0x0a});
            baos.write(new byte[]{0x1d, 0x56, 0x00}); // GS V 0 — Corte completo

        } catch (IOException e) {
            // Em memória, não deve ocorrer
        }

        return baos.toByteArray();
    }

    private byte[] gerarTesteESCPOS() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // ESC @ — Inicializar/resetar impressora
            baos.write(new byte[]{0x1b, 0x40});

            // ── CABEÇALHO: nome centralizado ──
            baos.write(new byte[]{0x1b, 0x61, 0x01}); // Centralizar
            baos.write(new byte[]{0x1d, 0x21, 0x11}); // Fonte 2x altura e 2x largura
            baos.write(new byte[]{0x1b, 0x45, 0x01}); // Negrito
            baos.write("LOJAMODELO\n".getBytes(StandardCharsets.ISO_8859_1));
            baos.write(new byte[]{0x1d, 0x21, 0x00}); // Reset fonte
            baos.write(new byte[]{0x1b, 0x45, 0x00}); // Reset negrito

            baos.write("================================\n".getBytes(StandardCharsets.ISO_8859_1));
            baos.write("  TESTE DE IMPRESSÃO ESC/POS  \n".getBytes(StandardCharsets.ISO_8859_1));
            baos.write("================================\n".getBytes(StandardCharsets.ISO_8859_1));

            // ── Conteúdo de teste alinhado à ESQUERDA ──
            baos.write(new byte[]{0x1b, 0x61, 0x00}); // Alinhar à esquerda
            String dataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
            baos.write(("Data/Hora : " + dataHora + "\n").getBytes(StandardCharsets.ISO_8859_1));
            baos.write("Impressora: OK\n".getBytes(StandardCharsets.ISO_8859_1));
            baos.write("Endpoint  : POST /imprimir\n".getBytes(StandardCharsets.ISO_8859_1));
            baos.write("--------------------------------\n".getBytes(StandardCharsets.ISO_8859_1));

            // ── 15 linhas de teste ──
            for (int i = 1; i <= 15; i++) {
                String linha = String.format("Linha %2d - Texto de teste do cupom fiscal\n", i);
                baos.write(linha.getBytes(StandardCharsets.ISO_8859_1));
            }

            baos.write("--------------------------------\n".getBytes(StandardCharsets.ISO_8859_1));

            // ── Rodapé CENTRALIZADO ──
            baos.write(new byte[]{0x1b, 0x61, 0x01}); // Centralizar
            baos.write(new byte[]{0x1b, 0x45, 0x01}); // Negrito
            baos.write("** FIM DO CUPOM DE TESTE **\n".getBytes(StandardCharsets.ISO_8859_1));
            baos.write(new byte[]{0x1b, 0x45, 0x00}); // Reset negrito

            // Avanço e corte
            baos.write(new byte[]{0x0a, 0x0a, 0x0a, 0x0a});
            baos.write(new byte[]{0x1d, 0x56, 0x00}); // GS V 0 — Corte completo

        } catch (IOException e) {
            // Em memória, não deve ocorrer
        }

        return baos.toByteArray();
    }
}
