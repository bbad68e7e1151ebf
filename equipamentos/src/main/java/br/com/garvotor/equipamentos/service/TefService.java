/*
 * Runs card and PIX payments and an interactive administrative cancellation through CliSiTef on
 * background threads, keeping each payment's progress in a saved TefTransacao record. A payment
 * starts in iniciarTransacao, which saves a PROCESSANDO record, claims the terminal lock and hands
 * the record id to processarTransacao on a daemon thread. That thread sets up CliSiTef on first
 * use, walks the interactive steps while copying messages, QR code and receipt fields into the
 * record, and ends it as APROVADA, NEGADA or ERRO. The lock operacaoEmAndamento is shared by
 * payments, the communication test and the cancellation, and cancelamentoSolicitado is read by
 * both interactive loops. The CliSiTef handle stays cached until resetarSiTef clears it.
 */
package br.com.garvotor.equipamentos.service;

import br.com.softwareexpress.sitef.JCliSiTefI;
import br.com.swconsultoria.clisitef.dom.RetornoSitef;
import br.com.swconsultoria.clisitef.enums.Funcoes;
import br.com.swconsultoria.clisitef.enums.TipoCampo;
import br.com.swconsultoria.clisitef.tef.ConfiguracoesTef;
import br.com.swconsultoria.clisitef.tef.TransacaoTef;
import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.model.ConfiguracaoTef;
import br.com.garvotor.equipamentos.model.TefTransacao;
import br.com.garvotor.equipamentos.repository.TefTransacaoRepository;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring keeps a single instance, so the flags and the CliSiTef handle below are shared by every
 * caller and every worker thread.
 */
@Service
public class TefService {

    private static final Logger log = LoggerFactory.getLogger(TefService.class);
    private final TefTransacaoRepository repository;
    private final ConfiguracaoManager configuracaoManager;
    /**
     * Read and written only inside the synchronized init and reset methods. It becomes true only
     * as the last step of a successful initialization.
     */
    private boolean clisitefIniciado = false;

    // Sinaliza que o usuário pediu o cancelamento da operação em curso
    private final AtomicBoolean cancelamentoSolicitado = new AtomicBoolean(false);

    // Impede que duas operações TEF rodem ao mesmo tempo no terminal
    private final AtomicBoolean operacaoEmAndamento = new AtomicBoolean(false);
    /**
     * Null until the first successful initialization and again after a reset. The interactive
     * loops check it for null before sending navigation or answers, and the final authorization
     * check treats null as not authorized.
     */
    private JCliSiTefI clisitef = null;

    public TefService(TefTransacaoRepository repository, ConfiguracaoManager configuracaoManager) {
        this.repository = repository;
        this.configuracaoManager = configuracaoManager;
        // NÃO chamamos inicialização em erro que derrube a classe no boot.
    }

    /**
     * Synchronized, so two threads can't configure CliSiTef at once and a reset can't run halfway
     * through. Once it has succeeded it returns at once, so callers may invoke it before every
     * operation.
     */
    private synchronized void inicializaConfiguracaoSiTef() throws Exception {
        if (clisitefIniciado) {
            return;
        }

        ConfiguracaoTef cfg = configuracaoManager.getConfiguracaoTef();
        // A null config or an empty SiTef address throws before the ini file is written. The flag
        // stays false, so the next call checks again.
        if (cfg == null || cfg.getEnderecoSitef() == null || cfg.getEnderecoSitef().isEmpty()) {
            throw new Exception("TEF não configurado na estação.");
        }

        log.info("Inicializando CliSiTef... IP: {}, Loja: {}, Terminal: {}", 
            cfg.getEnderecoSitef(), cfg.getCodigoLoja(), cfg.getNumeroTerminal());

        try {
            // A null or empty pinpad message falls back to "GARVOTOR".
            String msg = (cfg.getMensagemPinpad() != null && !cfg.getMensagemPinpad().isEmpty()) 
                ? cfg.getMensagemPinpad() 
                : "GARVOTOR";
            
            // Garante formato textual correto "[PinPad]\r\nMensagemPadrao=GARVOTOR\r\n"
            String iniContent = "[PinPad]\r\nMensagemPadrao=" + msg + "\r\n";
            // The ini file is rewritten in the working directory on every initialization. If
            // writing fails, the warning below is logged and initialization goes on.
            Files.write(Paths.get("CliSiTef.ini"), iniContent.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.warn("Nao foi possivel sobrescrever o CliSiTef.ini: {}", e.getMessage());
        }

        // Outros parâmetros de cliente
        String parmsClient = "[ParmsClient=1=" + cfg.getCnpjLoja().replaceAll("\\D", "") + ";2=" + cfg.getCnpjSofthouse().replaceAll("\\D", "") + "]";
        // Both CNPJs must be non-null, or this throws before the instance is marked started. All
        // non-digits are removed, so "12.34/5-6" becomes "123456".
        String params = "[PortaPinPad=" + cfg.getPortaPinPad() + ";" + parmsClient + "]";
        // For example, port "COM1" with CNPJs "11" and "22" gives
        // "[PortaPinPad=COM1;[ParmsClient=1=11;2=22]]".
        log.info("Parametros adicionais SiTef: {}", params);
        
        // If this throws, clisitefIniciado stays false and the exception reaches the caller, so
        // the next operation tries the whole setup again.
        ConfiguracoesTef.configuraTef(
                cfg.getCodigoLoja(),
                cfg.getEnderecoSitef(),
                cfg.getNumeroTerminal(),
                params);
                
        // The handle is fetched only after configuring, and the flag is set last. Any earlier
        // exception therefore leaves the service uninitialized.
        clisitef = ConfiguracoesTef.getInstancia();
        clisitefIniciado = true;
    }

    /**
     * compareAndSet claims the terminal atomically, so a second caller fails here at once. The
     * caller gets the saved record before any processing starts; later progress appears only in
     * the repository.
     */
    public TefTransacao iniciarTransacao(BigDecimal valor, String tipoPagamento) {
        if (!operacaoEmAndamento.compareAndSet(false, true)) {
            throw new RuntimeException("Transação recusada: O terminal TEF já está em uso processando outra operação.");
        }

        log.info("Recebida requisição TEF: R$ {} - Tipo: {}", valor, tipoPagamento);

        try {
            // Cria o registro local com status PROCESSANDO
            TefTransacao t = new TefTransacao();
            t.setValor(valor);
            t.setTipoPagamento(tipoPagamento);
            t.setStatus("PROCESSANDO");
            // The coupon number is the time of day, so 14:05:09 gives "140509". The same value can
            // come back on another day.
            t.setNumeroCupom(LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
            t.setMensagemRetorno("Aguardando inicialização do TEF...");
            // The record is saved before the thread starts so it has an id. The worker loads the
            // record again by that id.
            TefTransacao salva = repository.save(t);

            // Dispara a thread de processamento de forma assíncrona
            cancelamentoSolicitado.set(false);
            // The cancel flag is cleared just above, before the worker starts. A cancellation left
            // over from an earlier operation therefore doesn't abort this one.
            Thread tefThread = new Thread(() -> {
                try {
                    processarTransacao(salva.getId(), valor, tipoPagamento);
                } finally {
                    // The lock is released here on every exit from processarTransacao, exceptions
                    // included.
                    operacaoEmAndamento.set(false);
                }
            });
            // As a daemon, the worker doesn't keep the JVM alive if the application exits
            // mid-transaction.
            tefThread.setDaemon(true);
            tefThread.start();

            return salva;
        } catch (Exception e) {
            // If the save or the thread start fails, no worker will release the lock, so it is
            // released here before the exception is rethrown.
            operacaoEmAndamento.set(false);
            log.error("Erro ao iniciar transação TEF, liberando lock do terminal", e);
            throw e;
        }
    }

    /**
     * The id is only logged. The flag is global and affects whatever operation is running at the
     * time.
     */
    public void solicitarCancelamento(Long transacaoId) {
        log.info("Solicitado cancelamento para a transação ID: {}", transacaoId);
        cancelamentoSolicitado.set(true);
    }

    public void testarComunicacao() throws Exception {
        log.info("Iniciando teste de comunicação com o SiTef solicitado pela interface.");
        // Takes the same terminal lock as a payment, so the test never resets the CliSiTef while
        // an operation is still using it.
        if (!operacaoEmAndamento.compareAndSet(false, true)) {
            throw new Exception("O terminal TEF já está em uso processando outra operação.");
        }
        try {
            // Resetting first forces the next line to reread the configuration and rewrite the ini
            // file, rather than return early on a cached setup.
            resetarSiTef();
            inicializaConfiguracaoSiTef();
        } finally {
            // Garante que não fique travada no teste
            operacaoEmAndamento.set(false);
        }
        // Reached only when initialization threw nothing. Any failure has already reached the
        // caller after the lock was released.
        log.info("Teste de comunicação com o SiTef finalizado com sucesso.");
    }

    /**
     * Only the local flag and handle are cleared. The next initialization calls configuraTef again
     * with whatever configuration is current then.
     */
    public synchronized void resetarSiTef() {
        log.info("Resetando configuração SiTef para forçar reinicialização com novos parâmetros.");
        this.clisitefIniciado = false;
        this.clisitef = null;
    }

    /**
     * Cria a "Transação de Cancelamento Administrativo" interativo do SiTef,
     * respondendo aos menus e perguntas por diálogos na tela.
     */
    public void iniciarCancelamentoAdministrativo() {
        // On conflict, a warning is shown on the Swing event thread and the method returns without
        // throwing, unlike iniciarTransacao.
        if (!operacaoEmAndamento.compareAndSet(false, true)) {
            // Mostra erro em tela pois a ação foi bloqueada antes de qualquer thread
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(null,
                        "Ação Bloqueada: Já existe uma operação TEF ou PIX em andamento no terminal.",
                        "Conflito TEF",
                        JOptionPane.WARNING_MESSAGE);
            });
            return;
        }

        try {
            // Every dialog in this worker runs on the event thread. invokeAndWait blocks the
            // worker until the user answers, and its checked exceptions end in the catch below.
            Thread tefThread = new Thread(() -> {
                try {
                    log.info("Iniciando rotina de Cancelamento Administrativo interativo.");
                    inicializaConfiguracaoSiTef();

                    // The same date and time are passed both when the cancellation starts and when
                    // it is confirmed.
                    String dataAtual = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                    String horaAtual = LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));

                    // The cancellation starts with value "0", coupon "000000" and no automation
                    // data.
                    RetornoSitef retorno = TransacaoTef.inicializaTefInterativo(
                            Funcoes.CANCELAMENTO,
                            "0",
                            "000000",
                            dataAtual,
                            horaAtual,
                            "OPERADOR",
                            "",
                            null);

                    while (retorno.isContinua()) {
                        // Se o usuário clicou em cancelar geral na aplicação durante a comunicação TEF
                        if (cancelamentoSolicitado.get() && clisitef != null) {
                            // In this flow the flag is consumed after one -1 is sent. The step's
                            // prompt is skipped, so no answer sets navigation again.
                            clisitef.setContinuaNavegacao(-1);
                            cancelamentoSolicitado.set(false);
                            retorno = TransacaoTef.continuaTefInterativo();
                            continue;
                        }

                        switch (retorno.getTipoRetorno()) {
                            case MSG:
                            case MSG_RODAPE:
                            case TITULO_MENU:
                                // Message steps in this flow are only logged. Nothing is shown on
                                // screen.
                                log.info("TEF MSG: {}", retorno.getBuffer());
                                break;

                            // Yes sends buffer "0" and No sends "1". Navigation is 0 in both
                            // cases, so No goes to CliSiTef as an answer rather than an abort.
                            case MENU_SIM_NAO:
                                String pergunta = retorno.getBuffer() != null
                                        ? retorno.getBuffer()
                                        : "Confirmar?";
                                log.info("TEF MENU_SIM_NAO: {}", pergunta);
                                final int[] nav = {-1};
                                final String[] resposta = {"0"};

                                SwingUtilities.invokeAndWait(() -> {
                                    int r = JOptionPane.showConfirmDialog(
                                            null, pergunta, "Cancelamento SiTef",
                                            JOptionPane.YES_NO_OPTION,
                                            JOptionPane.QUESTION_MESSAGE);
                                    if (r == JOptionPane.YES_OPTION) {
                                        nav[0] = 0;
                                        resposta[0] = "0";
                                    } else {
                                        nav[0] = 0;
                                        resposta[0] = "1";
                                    }
                                });

                                // Navigation and answer are set before continuaTefInterativo below
                                // moves to the next step.
                                if (clisitef != null) {
                                    clisitef.setContinuaNavegacao(nav[0]);
                                    clisitef.setBuffer(resposta[0]);
                                }
                                break;

                            // Closing or cancelling the input dialog returns null, which sends
                            // navigation -1 to abort. An empty entry is sent as an empty answer
                            // with navigation 0.
                            case PEGAR_INFORMACAO:
                            case PEGAR_INFORMACAO_MONETARIA:
                                String label = retorno.getBuffer() != null
                                        ? retorno.getBuffer()
                                        : "Informe os dados:";
                                log.info("TEF PEGAR_INFORMACAO: {}", label);
                                final int[] navInfo = {0};
                                final String[] respInfo = {"0"};

                                SwingUtilities.invokeAndWait(() -> {
                                    String userIn = JOptionPane.showInputDialog(
                                            null, label, "Cancelamento SiTef",
                                            JOptionPane.QUESTION_MESSAGE);
                                    if (userIn == null) {
                                        navInfo[0] = -1;
                                        respInfo[0] = "0";
                                    } else {
                                        navInfo[0] = 0;
                                        respInfo[0] = userIn;
                                    }
                                });

                                if (clisitef != null) {
                                    clisitef.setContinuaNavegacao(navInfo[0]);
                                    clisitef.setBuffer(respInfo[0]);
                                }
                                break;

                            case MENU_OPCOES:
                                String[] opcoes = retorno.getOpcoes();
                                String titulo = retorno.getBuffer() != null
                                        ? retorno.getBuffer()
                                        : "Selecione uma opção";
                                log.info("TEF MENU_OPCOES: {} — {} opções", titulo, opcoes != null ? opcoes.length : 0);
                                final int[] navMenu = {0};
                                final String[] respMenu = {"0"};

                                SwingUtilities.invokeAndWait(() -> {
                                    // With no options, the menu is aborted with -1 and no dialog
                                    // is shown.
                                    if (opcoes == null || opcoes.length == 0) {
                                        navMenu[0] = -1;
                                        respMenu[0] = "0";
                                        return;
                                    }
                                    // The options appear in a selection dialog with the first one
                                    // preselected.
                                    String selecionado = (String) JOptionPane.showInputDialog(
                                            null,
                                            titulo,
                                            "Cancelamento SiTef — Selecione",
                                            JOptionPane.QUESTION_MESSAGE,
                                            null,
                                            opcoes,
                                            opcoes[0]);
                                    if (selecionado == null) {
                                        navMenu[0] = -1;
                                        respMenu[0] = "0";
                                    } else {
                                        // Text before the first colon becomes the answer, so "2:
                                        // Credito" gives "2". Otherwise the 1-based position is
                                        // used, so the third option gives "3"; with duplicate
                                        // texts, the first match wins.
                                        String numero = selecionado.contains(":")
                                                ? selecionado.substring(0, selecionado.indexOf(":")).trim()
                                                : String.valueOf(Arrays.asList(opcoes).indexOf(selecionado) + 1);
                                        navMenu[0] = 0;
                                        respMenu[0] = numero;
                                    }
                                });

                                if (clisitef != null) {
                                    clisitef.setContinuaNavegacao(navMenu[0]);
                                    clisitef.setBuffer(respMenu[0]);
                                }
                                break;

                            // Other step types get no answer. The loop simply asks for the next
                            // step.
                            default:
                                break;
                        }

                        // Each pass sends the answer set above and fetches the next step.
                        retorno = TransacaoTef.continuaTefInterativo();
                    }

                    // Processa Retorno Final do SiTef
                    boolean autorizado = clisitef != null && clisitef.obtemQuantidadeTransacoesPendentes() > 0;

                    if (autorizado) {
                        // Confirmed with coupon "000000" and the same date and time used at the
                        // start.
                        TransacaoTef.finalizaTefInterativo(
                                true, "000000", dataAtual, horaAtual, "");
                        log.info("Cancelamento autorizado com sucesso no SiTef.");

                        SwingUtilities.invokeLater(() -> {
                            JOptionPane.showMessageDialog(null,
                                    "Estorno Localizado e Autorizado com sucesso no SiTef!",
                                    "Cancelamento TEF",
                                    JOptionPane.INFORMATION_MESSAGE);
                        });
                    } else {
                        log.info("Cancelamento não concluído ou abortado.");

                        SwingUtilities.invokeLater(() -> {
                            JOptionPane.showMessageDialog(null,
                                    "Operação de Estorno Admnistrativo não autorizada ou cancelada.",
                                    "Cancelamento TEF",
                                    JOptionPane.WARNING_MESSAGE);
                        });
                    }

                } catch (Exception e) {
                    // Any failure in this thread, including initialization, a dialog error or a
                    // CliSiTef exception, ends here and is shown on screen.
                    log.error("Erro no fluxo de cancelamento ADM", e);
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(null,
                                "Erro: " + e.getMessage(),
                                "Cancelamento TEF",
                                JOptionPane.ERROR_MESSAGE);
                    });
                } finally {
                    // Released on every exit from the worker, so a failed cancellation never
                    // blocks the terminal.
                    operacaoEmAndamento.set(false);
                }
            });
            tefThread.setDaemon(true);
            tefThread.start();
        } catch (Exception e) {
            // Reached only if creating or starting the thread fails, since the worker never ran to
            // release the lock.
            operacaoEmAndamento.set(false);
            log.error("Erro ao disparar thread de cancelamento administrativo", e);
        }
    }

    /**
     * Runs only on the worker thread. The lock is released by the caller's finally, so returning
     * early here still frees the terminal.
     */
    private void processarTransacao(Long transacaoId, BigDecimal valor, String tipoPagamento) {
        TefTransacao transacao = repository.findById(transacaoId).orElse(null);
        if (transacao == null)
            return;

        // Declared before the try so that the catch below can undo with the same fiscal data.
        String dataAtual = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String horaAtual = LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));

        // Usa o número de cupom gravado na transação
        String cupomFiscal = transacao.getNumeroCupom() != null ? transacao.getNumeroCupom() : "000001";

        try {
            // Inicializar CliSiTef caso ainda não tenha sido
            atualizarStatus(transacao, "Iniciando comunicação com SiTef...");
            // Throws if TEF is not configured or configuraTef fails. The catch then saves the
            // record as ERRO.
            inicializaConfiguracaoSiTef();

            // Configurações de operação TEF
            Funcoes funcao = mapearFuncao(tipoPagamento);
            // Read again here for the QR-code flag.
            ConfiguracaoTef cfg = configuracaoManager.getConfiguracaoTef();

            // 1. Prepara parâmetros de formatação do CliSiTef
            String valorFormatado = valor.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toString().replace(".", "").replace(",", "");

            // 2. Processo interativo do SiTef (Menus, senhas etc.)
            atualizarStatus(transacao, "Aguardando interação no PIN Pad...");

            // Pede ao SiTef a string do QR Code para exibição na tela
            String dadosAutomacao = cfg.isExibirQrCodeNaTela() ? "{DevolveStringQRCode=1}" : "";
            log.info("QRCode na tela: {} — dadosAutomacao: '{}'", cfg.isExibirQrCodeNaTela(), dadosAutomacao);

            // The amount goes as cents with no separator: 12.5 becomes 12.50 and then "1250", and
            // 7 becomes "700".
            RetornoSitef retorno = TransacaoTef.inicializaTefInterativo(
                    funcao,
                    valorFormatado,
                    cupomFiscal,
                    dataAtual,
                    horaAtual,
                    "OPERADOR",
                    dadosAutomacao,
                    null);

            log.info("Retorno Inicial TEF: {}", retorno.getTipoRetorno());

            while (retorno.isContinua()) {
                // Verificar se o usuário solicitou cancelamento na tela
                if (cancelamentoSolicitado.get()) {
                    // Unlike the cancellation flow, the flag is not cleared here, so -1 is set
                    // again on each step until the loop ends. Because it is set before the switch,
                    // an auto-answer in MENU_OPCOES can replace it with 0 for that step.
                    log.info("Processando cancelamento pelo usuário, confirmando encerramento (-1)...");
                    // Sinaliza ao CliSiTef para encerrar a navegação
                    if (clisitef != null) {
                        clisitef.setContinuaNavegacao(-1);
                    }
                }

                switch (retorno.getTipoRetorno()) {
                    case MSG:
                    case MSG_RODAPE:
                    case TITULO_MENU:
                        // Each message step overwrites mensagemRetorno and saves the record, so
                        // readers of the record see the latest text.
                        atualizarStatus(transacao, retorno.getBuffer());
                        break;

                    // Interações sem suporte via API:
                    // MENU_SIM_NAO, MENU_OPCOES, PEGAR_INFORMACAO, PEGAR_INFORMACAO_MONETARIA
                    // apenas são registradas no log.
                    // Exceção: em MENU_OPCOES de pagamentos *_AVISTA, a opção "A VISTA"
                    // é escolhida automaticamente.
                    case MENU_OPCOES: {
                        // The answer is the 1-based position of the first option containing "A
                        // VISTA", ignoring case. For example, ["PARCELADO", "A VISTA"] gives "2".
                        // Other payment types, or a menu without such an option, get no answer.
                        boolean respondeuAuto = false;
                        if (retorno.getOpcoes() != null
                                && ("CREDITO_AVISTA".equalsIgnoreCase(tipoPagamento)
                                        || "DEBITO_AVISTA".equalsIgnoreCase(tipoPagamento))) {
                            String[] opcoes = retorno.getOpcoes();
                            for (int i = 0; i < opcoes.length; i++) {
                                // Null options become empty text, so they never match.
                                String opcao = opcoes[i] != null ? opcoes[i].toUpperCase() : "";
                                if (opcao.contains("A VISTA")) {
                                    log.info("Respondendo automaticamente MENU_OPCOES para A VISTA: {}", opcao);
                                    if (clisitef != null) {
                                        clisitef.setBuffer(String.valueOf(i + 1));
                                        clisitef.setContinuaNavegacao(0);
                                    }
                                    respondeuAuto = true;
                                    break;
                                }
                            }
                        }
                        if (!respondeuAuto) {
                            log.info("CliSiTef solicitou interação que o terminal não suporta via API. Buffer: {}",
                                    retorno.getBuffer());
                        }
                        break;
                    }
                    // No buffer or navigation is set for these steps. They are only logged.
                    case MENU_SIM_NAO:
                    case PEGAR_INFORMACAO:
                    case PEGAR_INFORMACAO_MONETARIA:
                        log.info("CliSiTef solicitou interação que o terminal não suporta via API. Buffer: {}",
                                retorno.getBuffer());
                        break;

                    case SALVAR_INFORMACAO:
                        // Receipt and authorization fields are saved to the record as they arrive.
                        processarSalvarInformacao(transacao, retorno);
                        break;

                    case EXIBIR_QRCODE:
                        // Salva a string do QR Code para o front-end exibir
                        String qrcode = retorno.getBuffer();
                        // The QR string is saved to the record at once so a reader can display it
                        // while the customer pays.
                        transacao.setQrCode(qrcode);
                        transacao.setMensagemRetorno("Leia o QR Code com o aplicativo do seu banco.");
                        repository.save(transacao);
                        break;

                    case REMOVER_QRCODE:
                        // SiTef pede para remover o QR Code da tela
                        atualizarStatus(transacao, "Aguardando confirmação do PIX...");
                        break;

                    case APAGAR_TEXTO:
                    case APAGAR_TITULO:
                        atualizarStatus(transacao, "Aguardando...");
                        break;

                    default:
                        // Demais tipos são ignorados
                        break;
                }

                // Prosseguir para o próximo passo do TEF
                retorno = TransacaoTef.continuaTefInterativo();

            }

            // A CliSiTef indica o fim das negociações.
            boolean autorizado = clisitef != null && clisitef.obtemQuantidadeTransacoesPendentes() > 0;
            log.info("Processo interativo finalizado. Transação Autorizada? {}", autorizado);

            // Authorization is judged by CliSiTef still holding pending transactions after the
            // loop. Confirmation uses the same coupon, date and time as the start.
            if (autorizado) {
                // Confirma sucesso para rede (CNF)
                TransacaoTef.finalizaTefInterativo(
                        true,
                        cupomFiscal,
                        dataAtual,
                        horaAtual,
                        "");

                // The status is set before atualizarStatus, so its single save stores both the
                // status and the message.
                transacao.setStatus("APROVADA");
                atualizarStatus(transacao, "Transação Aprovada com sucesso.");
            } else {
                transacao.setStatus("NEGADA");
                atualizarStatus(transacao, "Transação Não Autorizada ou Cancelada.");
            }

            // Cleared only when the loop ends normally. On an exception the flag stays set until
            // the next iniciarTransacao clears it.
            cancelamentoSolicitado.set(false);

        } catch (Exception e) {
            // An exception skips the confirmation, so a transaction the SiTef left pending is
            // undone (finalizaTefInterativo with false), and the record is saved with status ERRO
            // and the exception message.
            log.error("Erro ao processar TEF", e);
            if (clisitef != null && clisitef.obtemQuantidadeTransacoesPendentes() > 0) {
                try {
                    // If the undo itself fails, it is only logged, so the record is still saved as
                    // ERRO below.
                    TransacaoTef.finalizaTefInterativo(false, cupomFiscal, dataAtual, horaAtual, "");
                } catch (Exception ex) {
                    log.error("Erro ao desfazer a transação TEF pendente", ex);
                }
            }
            transacao.setStatus("ERRO");
            transacao.setErroDetalhe(e.getMessage());
            repository.save(transacao);
        }
    }

    /**
     * Each call saves the whole entity, so any field changed earlier, such as the status, is saved
     * with the message. A null buffer stores a null message.
     */
    private void atualizarStatus(TefTransacao t, String msg) {
        log.info("TEF Msg: {}", msg);
        t.setMensagemRetorno(msg);
        repository.save(t);
    }

    /**
     * Despacha o conteúdo de um SALVAR_INFORMACAO (TipoRetorno.SALVAR_INFORMACAO).
     *
     * O campo {@code r.getTipoCampo()} indica qual dado a resposta carrega e o
     * buffer contém o valor correspondente em string.
     *
     * @param t transação sendo atualizada
     * @param r retorno do SiTef
     */
    private void processarSalvarInformacao(TefTransacao t, RetornoSitef r) {
        // A null field type returns without saving. Every other type, including ignored ones, ends
        // in a save.
        TipoCampo tipo = r.getTipoCampo();
        String valor = r.getBuffer();

        if (tipo == null)
            return;

        switch (tipo) {
            // ── CNPJ da credenciadora (adquirente) ──────────────────────────
            case CNPJ_CREDENCIADORA:
                t.setCnpjAdquirente(valor);
                break;

            // ── NSU do SiTef ─────────────────────────────────────────────────
            case NSU_SITEF:
                t.setNsu(valor);
                break;

            // ── Código de autorização NFC-e ──────────────────────────────────
            case CODIGO_AUTORIZACAO_NFCE:
                t.setCodigoAutorizacao(valor);
                break;

            // ── Bandeira / rede do cartão ────────────────────────────────────
            case BANDEIRA:
                t.setRede(valor);
                break;

            // ── Comprovante 1ª via (cliente) ─────────────────────────────────
            case PRIMEIRA_VIA:
                // Receipt parts build up line by line: "A" and then "B" give "A\nB". The first
                // part is stored as is.
                t.setCupomCliente(
                        t.getCupomCliente() != null
                                ? t.getCupomCliente() + "\n" + valor
                                : valor);
                break;

            // ── Comprovante 2ª via (estabelecimento / via lojista) ───────────
            case SEGUNDA_VIA:
                // The store's receipt builds up the same way as the customer's.
                t.setCupomEstabelecimento(
                        t.getCupomEstabelecimento() != null
                                ? t.getCupomEstabelecimento() + "\n" + valor
                                : valor);
                break;

            // Demais campos são ignorados
            default:
                break;
        }

        repository.save(t);
    }

    /**
     * Matching ignores case, so "pix" gives VENDA_CARTEIRA_DIGITAL. Null or unknown types fall
     * back to the generic payment. Each *_AVISTA type maps to the same function as its plain type;
     * they differ only in the MENU_OPCOES auto-answer.
     */
    private Funcoes mapearFuncao(String tipoPagamento) {
        if (tipoPagamento == null)
            return Funcoes.PAGAMENTO_GENERICO;

        switch (tipoPagamento.toUpperCase()) {
            case "CREDITO":
            case "CREDITO_AVISTA":
                return Funcoes.CREDITO;
            case "DEBITO":
            case "DEBITO_AVISTA":
                return Funcoes.DEBITO;
            case "PIX":
                return Funcoes.VENDA_CARTEIRA_DIGITAL;
            default:
                return Funcoes.PAGAMENTO_GENERICO;
        }
    }

    /**
     * Spring Data derives descending id order from the method name, so the newest records come
     * first.
     */
    public List<TefTransacao> listarTodasTransacoes() {
        return repository.findAllByOrderByIdDesc();
    }
}
