package br.com.garvotor.equipamentos.lib;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Converte a URL de um CodeSource no arquivo ou pasta que ela indica.
 */
public final class UrlParaArquivoUtil {

    private UrlParaArquivoUtil() {
    }

    /**
     * Devolve o arquivo indicado pela URL: um {@code file:} simples (com espaços
     * e escapes) ou o JAR de uma URL {@code jar:file:…!/BOOT-INF/classes!/} do
     * Spring Boot. Devolve {@code null} quando a URL não indica um arquivo.
     */
    public static File converter(URL url) {
        if (url == null) {
            return null;
        }
        String texto = url.toString();
        // jar:file:/app/x.jar!/BOOT-INF/classes!/ -> file:/app/x.jar
        if (texto.startsWith("jar:")) {
            texto = texto.substring(4);
            int fim = texto.indexOf("!/");
            if (fim >= 0) {
                texto = texto.substring(0, fim);
            }
        }
        if (!texto.startsWith("file:")) {
            return null;
        }
        try {
            return new File(new URI(texto));
        } catch (URISyntaxException | IllegalArgumentException e) {
            // Espaços ou caracteres não escapados: decodifica o caminho à mão.
            return new File(URLDecoder.decode(texto.substring(5).replace("+", "%2B"), StandardCharsets.UTF_8));
        }
    }
}
