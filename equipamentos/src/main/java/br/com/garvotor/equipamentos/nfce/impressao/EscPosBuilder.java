package br.com.garvotor.equipamentos.nfce.impressao;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * Monta o array de bytes de impressao ESC/POS a partir de comandos de alto nivel.
 * Funciona com impressoras termicas compativeis com o conjunto de comandos
 * Epson ESC/POS.
 */
public class EscPosBuilder {

    private static final byte[] ESC_INIT = {0x1B, 0x40};          // reseta a impressora
    private static final byte[] GS_V_CUT = {0x1D, 0x56, 0x42, 0x00}; // corte com avanco
    private static final byte[] ESC_BOLD_ON = {0x1B, 0x45, 0x01};
    private static final byte[] ESC_BOLD_OFF = {0x1B, 0x45, 0x00};
    private static final byte[] ESC_ALIGN_LEFT = {0x1B, 0x61, 0x00};
    private static final byte[] ESC_ALIGN_CENTER = {0x1B, 0x61, 0x01};
    private static final byte[] ESC_FONT_A = {0x1B, 0x4D, 0x00};  // fonte padrao
    private static final byte[] ESC_FONT_B = {0x1B, 0x4D, 0x01};  // fonte compacta

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public EscPosBuilder() {
        // ESC @ is sent first so that settings left by an earlier job do not carry into this one.
        write(ESC_INIT);
    }

    public EscPosBuilder texto(String texto) {
        // After semAcentos every char is printable ASCII or newline, so each character gives
        // exactly one byte.
        byte[] b = semAcentos(texto).getBytes(StandardCharsets.US_ASCII);
        buffer.write(b, 0, b.length);
        return this;
    }

    public EscPosBuilder linha(String texto) {
        return texto(texto).texto("\n");
    }

    public EscPosBuilder linha() {
        return texto("\n");
    }

    public EscPosBuilder negrito(boolean ligado) {
        return write(ligado ? ESC_BOLD_ON : ESC_BOLD_OFF);
    }

    public EscPosBuilder centro() {
        return write(ESC_ALIGN_CENTER);
    }

    public EscPosBuilder esquerda() {
        return write(ESC_ALIGN_LEFT);
    }

    /** Amplia altura e largura do texto. modo 0x00 = normal ... 0x11 = 2x (largura/altura). */
    public EscPosBuilder tamanho(int modo) {
        // Only the low 8 bits of modo are sent. 0x11 doubles both width and height, and 0 is
        // normal size.
        return write(new byte[]{0x1D, 0x21, (byte) modo});
    }

    public EscPosBuilder fontePequena(boolean ligado) {
        return write(ligado ? ESC_FONT_B : ESC_FONT_A);
    }

    /** Imprime um QR Code renderizado pela propria impressora (GS ( k). modulo: tamanho do modulo em pontos. */
    public EscPosBuilder qrCode(String dados, int modulo) {
        // Null or empty data sends no QR commands at all.
        if (dados == null || dados.isEmpty()) return this;
        // The payload is written as raw UTF-8 without semAcentos, so the QR data keeps its
        // characters.
        byte[] conteudo = dados.getBytes(StandardCharsets.UTF_8);

        // Funcao 165: seleciona o modelo do QR Code (modelo 2)
        write(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
        // Funcao 167: tamanho do modulo (pontos)
        write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) modulo});
        // Funcao 169: nivel de correcao de erro (M)
        write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31});
        // Funcao 180: armazena os dados na memoria da impressora
        int tam = conteudo.length + 3;
        // The length in pL/pH counts the payload plus the three bytes 0x31 0x50 0x30. A 300-byte
        // payload gives tam 303, sent as 47 and 1.
        write(new byte[]{0x1D, 0x28, 0x6B, (byte) (tam % 256), (byte) (tam / 256), 0x31, 0x50, 0x30});
        buffer.write(conteudo, 0, conteudo.length);
        // Funcao 181: imprime o QR Code
        write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
        return this;
    }

    /** Alimenta papel em branco e corta. */
    public EscPosBuilder cortar() {
        // Four line feeds advance blank paper before the cut.
        linha().linha().linha().linha();
        return write(GS_V_CUT);
    }

    public byte[] bytes() {
        return buffer.toByteArray();
    }

    private EscPosBuilder write(byte[] comando) {
        buffer.write(comando, 0, comando.length);
        return this;
    }

    /** Remove acentos e caracteres fora da faixa ASCII (codepages simples). */
    static String semAcentos(String texto) {
        if (texto == null) return "";
        // NFD splits accented letters into a base letter and a mark, and removing the marks turns
        // "ç" into "c" and "ã" into "a". Anything still outside printable ASCII becomes '?',
        // except newline.
        String s = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            sb.append((c == '\n' || (c >= 0x20 && c < 0x7F)) ? c : '?');
        }
        return sb.toString();
    }
}
