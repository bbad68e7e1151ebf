package br.com.garvotor.equipamentos.nfce.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utilitário puro para a chave de acesso da NFC-e (44 caracteres, com o DV na
 * última posição).
 *
 * <p>O DV é calculado em módulo 11, com pesos de 2 a 9 aplicados da direita
 * para a esquerda.
 */
public final class NfceChaveUtil {

    /** Formato da chave de acesso sem o prefixo "NFe" da Id. */
    private static final Pattern FORMATO = Pattern.compile("[0-9]{6}[A-Z0-9]{12}[0-9]{26}");

    /** Posição (índice) do tipo de emissão na chave. */
    public static final int POSICAO_TP_EMIS = 34;

    private NfceChaveUtil() {
    }

    /** Converte para maiúsculas e remove o prefixo "NFe" (se houver) e os espaços; null vira "". */
    public static String normalizar(String chave) {
        if (chave == null) {
            return "";
        }
        // Upper-case primeiro: aceita também "nfe" minúsculo.
        String limpa = chave.toUpperCase(Locale.ROOT).replaceAll("\\s", "");
        // Only one leading "NFE" is removed, after upper-casing, so "nfe3519..." and "NFe3519..."
        // both give "3519...".
        return limpa.startsWith("NFE") ? limpa.substring(3) : limpa;
    }

    /** Formato + dígito verificador conferem? */
    public static boolean isValida(String chave) {
        String digitos = normalizar(chave);
        // The format check runs first, so charAt(43) and the 43-character rule in calcularDigito
        // cannot throw here.
        return FORMATO.matcher(digitos).matches()
                && Character.digit(digitos.charAt(43), 10) == calcularDigito(digitos.substring(0, 43));
    }

    /** Heurística pra decidir se o valor parece uma chave (44 caracteres após normalizar). */
    public static boolean pareceChave(String chave) {
        return chave != null && normalizar(chave).length() == 44;
    }

    /** Dígito verificador módulo 11 da chave SEM o DV. */
    public static int calcularDigito(String chaveSemDv) {
        String digitos = normalizar(chaveSemDv);
        if (digitos.length() != 43) {
            throw new IllegalArgumentException("A chave sem d\u00edgito deve possuir 43 caracteres");
        }
        int soma = 0;
        int peso = 2;
        for (int i = digitos.length() - 1; i >= 0; i--) {
            // Positions 7 to 18 may hold letters, and a letter counts as its char code minus '0',
            // so 'A' counts 17.
            soma += (digitos.charAt(i) - '0') * peso;
            // Weights run from the rightmost character as 2, 3, ..., 9, then start again at 2.
            peso = (peso == 9) ? 2 : peso + 1;
        }
        int resto = soma % 11;
        // Remainders 0 and 1 would give 11 or 10, which are not one digit, so the DV becomes 0.
        // For example, a sum of 103 leaves remainder 4, so the DV is 7.
        return (resto == 0 || resto == 1) ? 0 : 11 - resto;
    }

    /** Reescreve o tipo de emissão (posição 34) e recalcula o DV. */
    public static String comTipoEmissao(String chave44, char tipoEmissao) {
        String digitos = normalizar(chave44);
        if (digitos.length() != 44) {
            throw new IllegalArgumentException("Chave de acesso inv\u00e1lida: " + chave44);
        }
        // Only the length is checked. The character at index 34 is replaced and the old DV at
        // index 43 is dropped before recalculating.
        String semDv = digitos.substring(0, POSICAO_TP_EMIS)
                + tipoEmissao
                + digitos.substring(POSICAO_TP_EMIS + 1, 43);
        return semDv + calcularDigito(semDv);
    }
}
