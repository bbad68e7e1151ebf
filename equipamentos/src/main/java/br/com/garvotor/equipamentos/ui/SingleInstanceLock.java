package br.com.garvotor.equipamentos.ui;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Trava de instância única do usuário: um lock exclusivo num arquivo da pasta
 * do usuário, mantido enquanto o processo viver.
 */
public final class SingleInstanceLock {

    private static final String ARQUIVO = ".garvotor-equipamentos.lock";

    /** Referência estática: o canal não pode ser coletado, o que soltaria o lock. */
    private static SingleInstanceLock atual;

    private final FileChannel canal;
    private final FileLock lock;

    private SingleInstanceLock(FileChannel canal, FileLock lock) {
        this.canal = canal;
        this.lock = lock;
    }

    /**
     * Adquire a trava; devolve {@code null} quando outra instância em execução
     * já a detém.
     */
    public static synchronized SingleInstanceLock tryAcquire() {
        if (atual != null) {
            return null;
        }
        File arquivo = new File(System.getProperty("user.home"), ARQUIVO);
        try {
            FileChannel canal = new RandomAccessFile(arquivo, "rw").getChannel();
            FileLock lock = canal.tryLock();
            if (lock == null) {
                canal.close();
                return null;
            }
            atual = new SingleInstanceLock(canal, lock);
            return atual;
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível criar a trava de instância única: " + arquivo, e);
        }
    }
}
