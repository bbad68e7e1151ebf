package br.com.garvotor.equipamentos.nfce.util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Classificacao de falhas de envio:
 * <ul>
 *   <li>{@link #isFalhaComunicacao(Throwable)} — o erro e de comunicacao
 *       (rede, timeout, TLS, transporte).</li>
 *   <li>{@link #isServicoIndisponivel(String)} — a SEFAZ devolveu um cStat de
 *       servico indisponivel (108 / 109).</li>
 * </ul>
 */
public final class NfceFalhaUtil {

    /** cStat que indicam servico indisponivel. */
    private static final List<String> CSTAT_SERVICO_INDISPONIVEL = Arrays.asList("108", "109");

    /**
     * Marcas na <i>mensagem</i> da exceção que indicam REJEICAO, nao falha de comunicacao.
     * Quando aparecem, a mensagem so e classificada como comunicacao pelo tipo da causa.
     */
    private static final List<String> MARCAS_DE_REJEICAO = Arrays.asList(
            "rejeicao", "rejei\u00e7\u00e3o", "falha no schema",
            "cvc-type", "cvc-complex-type", "cvc-datatype", "cvc-minlength", "cvc-maxlength", "cvc-pattern");

    /** Marcas na mensagem tipicas de falhas de comunicacao (rede, TLS, HTTP, gateway). */
    private static final List<String> MARCAS_DE_FALHA_DE_COMUNICACAO = Arrays.asList(
            "unknownhost", "sockettimeout", "socketexception",
            "connect timed out", "read timed out", "timed out", "timeout",
            "connection reset", "connection refused",
            "connection or outbound has closed", "connection has been shutdown",
            "no route to host", "network is unreachable", "host is down",
            "premature eof", "sslexception", "sslhandshake", "handshake",
            "peer not authenticated",
            "httphostconnect", "server returned http response code",
            "transport error", "forbidden", "proxy",
            "paralisado", "servico indisponivel", "servi\u00e7o indispon\u00edvel", "service unavailable",
            "gateway", "unexpected end of file");

    private NfceFalhaUtil() {
    }

    public static boolean isServicoIndisponivel(String cStat) {
        // This is an exact match after trimming, so " 108" counts and "0108" does not. A null
        // cStat gives false.
        return cStat != null && CSTAT_SERVICO_INDISPONIVEL.contains(cStat.trim());
    }

    /**
     * {@code true} quando o erro e de <b>comunicacao</b> (conexao, timeout, resposta
     * HTTP de gateway, transporte, TLS): primeiro pelo tipo das causas, depois pela
     * mensagem, desde que ela nao traga marcas de rejeicao.
     */
    public static boolean isFalhaComunicacao(Throwable erro) {
        Throwable cursor = erro;
        while (cursor != null) {
            // A matching exception type anywhere in the causes wins before any message check, even
            // when the message carries a rejection marker.
            if (cursor instanceof UnknownHostException
                    || cursor instanceof SocketTimeoutException
                    || cursor instanceof ConnectException
                    || cursor instanceof NoRouteToHostException
                    || cursor instanceof SocketException
                    || cursor instanceof SSLException) {
                return true;
            }
            // Stops at a cause that points to itself.
            if (cursor.getCause() == cursor) {
                break;
            }
            cursor = cursor.getCause();
        }
        // The messages of the whole chain are searched, in lower case.
        String mensagem = mensagemCompleta(erro).toLowerCase(Locale.ROOT);
        // The text is empty only for a null error or a chain whose messages are all empty strings.
        // In that case the IOException scan below is skipped too.
        if (mensagem.isEmpty()) {
            return false;
        }
        // Rejection markers are checked before the communication list, so a schema failure that
        // mentions "timeout" is not treated as communication.
        if (MARCAS_DE_REJEICAO.stream().anyMatch(mensagem::contains)) {
            return false;
        }
        if (MARCAS_DE_FALHA_DE_COMUNICACAO.stream().anyMatch(mensagem::contains)) {
            return true;
        }
        // Qualquer IOException na cadeia conta como erro de transporte.
        Throwable cursor2 = erro;
        // Reached only when neither marker list matched the message.
        while (cursor2 != null) {
            if (cursor2 instanceof IOException) {
                return true;
            }
            if (cursor2.getCause() == cursor2) {
                break;
            }
            cursor2 = cursor2.getCause();
        }
        return false;
    }

    /**
     * Concatena as mensagens de toda a cadeia das causas, separadas por " | ",
     * sem repetir trechos ja presentes.
     */
    public static String mensagemCompleta(Throwable erro) {
        StringBuilder mensagem = new StringBuilder();
        Throwable cursor = erro;
        while (cursor != null) {
            String trecho = cursor.getMessage();
            // A message already contained in the text so far is skipped, such as a wrapper
            // repeating its cause's message.
            if (trecho != null && mensagem.indexOf(trecho) < 0) {
                if (mensagem.length() > 0) {
                    mensagem.append(" | ");
                }
                mensagem.append(trecho);
            } else if (trecho == null && mensagem.length() == 0) {
                // The class name is used only while nothing has been written yet.
                mensagem.append(cursor.getClass().getSimpleName());
            }
            if (cursor.getCause() == cursor) {
                break;
            }
            cursor = cursor.getCause();
        }
        return mensagem.toString();
    }
}
