package br.com.garvotor.equipamentos.service;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Grava o arquivo MGV da balança na pasta configurada.
 * <p>
 * De onde vêm o caminho e o nome:
 * <ul>
 *   <li><b>Pasta</b> de destino: a da configuração da balança.
 *       Nunca vem da requisição.</li>
 *   <li><b>Nome</b> do arquivo: o parâmetro {@code nome} da requisição (preferencial)
 *       ou, na falta dele, o nome padrão configurado.</li>
 * </ul>
 * Se não houver pasta configurada ou o nome não for informado de nenhum lado, a
 * operação falha com erro claro — não há nenhum valor fixo no código.
 */
@Service
public class BalancaArquivoService {

    private static final Logger log = LoggerFactory.getLogger(BalancaArquivoService.class);

    private final ConfiguracaoManager configuracaoManager;

    @Autowired
    public BalancaArquivoService(ConfiguracaoManager configuracaoManager) {
        this.configuracaoManager = configuracaoManager;
    }

    /**
     * Salva {@code conteudo} no arquivo MGV.
     *
     * @param conteudo texto completo do arquivo, exatamente como deve ser gravado na balança.
     * @param nome     nome do arquivo; se nulo/vazio, usa o padrão configurado.
     * @return caminho absoluto do arquivo gravado (para confirmação/log).
     * @throws IllegalStateException se a pasta ou o nome não estiverem disponíveis.
     * @throws IOException           se a gravação falhar (ex.: sem permissão).
     */
    public String salvarArquivo(String conteudo, String nome) throws IOException {
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();

        // The folder comes only from the configuration. A blank value fails here, before anything
        // touches the disk.
        String diretorio = cfg.getBalancaMgvDiretorio();
        if (diretorio == null || diretorio.trim().isEmpty()) {
            throw new IllegalStateException(
                    "Nenhum diretório configurado para a balança MGV. Configure a pasta na aba "
                    + "'Balança MGV' das configurações.");
        }

        // Prioridade: nome da requisição > nome padrão configurado.
        String nomeArquivo = (nome != null && !nome.trim().isEmpty())
                ? nome.trim()
                : cfg.getBalancaMgvArquivoNome();
        if (nomeArquivo == null || nomeArquivo.trim().isEmpty()) {
            throw new IllegalStateException(
                    "Nome do arquivo não informado e nenhum nome padrão configurado. "
                    + "Informe o campo 'nome' ou configure o nome padrão nas configurações.");
        }
        // Runs after the fallback, so the configured default name passes the same checks as a name
        // from the request.
        nomeArquivo = validarNomeArquivo(nomeArquivo.trim());

        File pasta = new File(diretorio.trim());
        // mkdirs also creates missing parent folders. A false result means no usable folder
        // exists, so the write is not attempted.
        if (!pasta.exists()) {
            // Cria a pasta se ainda não existir.
            if (pasta.mkdirs()) {
                log.info("Diretório da balança MGV criado: {}", pasta.getAbsolutePath());
            } else {
                throw new IllegalStateException(
                        "Diretório da balança MGV não existe e não pôde ser criado: '"
                        + pasta.getAbsolutePath() + "'.");
            }
        }
        // Catches a configured path that exists but is a regular file.
        if (!pasta.isDirectory()) {
            throw new IllegalStateException(
                    "O caminho configurado para a balança MGV não é uma pasta: '"
                    + pasta.getAbsolutePath() + "'.");
        }

        File arquivo = new File(pasta, nomeArquivo);
        // ISO-8859-1: acentos ficam com 1 byte.
        byte[] bytes = conteudo.getBytes(StandardCharsets.ISO_8859_1);
        // FileOutputStream truncates an existing file, so the previous content is fully replaced.
        // Characters outside ISO-8859-1 were already turned into '?' by getBytes.
        try (OutputStream out = new FileOutputStream(arquivo)) {
            out.write(bytes);
            out.flush();
        }
        log.info("Arquivo da balança MGV gravado: {} ({} bytes)", arquivo.getAbsolutePath(), bytes.length);
        return arquivo.getAbsolutePath();
    }

    /** Garante que o nome é só o nome do arquivo (sem barras, "..", ":" ou "."). */
    private String validarNomeArquivo(String nome) {
        // Only a bare file name is accepted, so the file always lands inside the configured
        // folder. The ".." test also rejects names such as "A..TXT". ":" blocks drive prefixes
        // such as "C:".
        if (nome.contains("/") || nome.contains("\\") || nome.contains("..") || nome.contains(":")
                || nome.equals(".")) {
            throw new IllegalStateException(
                    "Nome de arquivo inválido: '" + nome + "'. Informe apenas o nome "
                    + "(ex.: ITENSMGV.TXT), sem pastas ou separadores de caminho.");
        }
        return nome;
    }
}
