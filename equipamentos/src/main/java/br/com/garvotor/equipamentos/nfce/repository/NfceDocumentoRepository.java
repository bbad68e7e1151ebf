package br.com.garvotor.equipamentos.nfce.repository;

import br.com.garvotor.equipamentos.nfce.model.NfceDocumento;
import br.com.garvotor.equipamentos.nfce.model.NfceStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Specification support backs the optional filters of the paginated document listing in
 * NfceAuditoriaService.
 */
@Repository
public interface NfceDocumentoRepository extends JpaRepository<NfceDocumento, Long>, JpaSpecificationExecutor<NfceDocumento> {

    /**
     * Returns empty when no document has the ticket; more than one match makes this derived
     * single-result query throw.
     */
    Optional<NfceDocumento> findByTicket(String ticket);

    /** Documento mais antigo (menor id) em determinado status. */
    Optional<NfceDocumento> findFirstByStatusOrderByIdAsc(NfceStatus status);

    /** Próximo documento do mesmo status com id maior que o dado. */
    Optional<NfceDocumento> findFirstByStatusAndIdGreaterThanOrderByIdAsc(NfceStatus status, Long id);

    /**
     * Counts the whole status, while countByStatusAndIdLessThan counts only the entries with a
     * lower id in that status.
     */
    long countByStatus(NfceStatus status);

    /** Documentos com status dado que são ANTERIORES ao id informado. */
    long countByStatusAndIdLessThan(NfceStatus status, Long id);

    /** Documentos cuja chave ou chave original é a informada, do mais recente ao mais antigo. */
    @Query("select d from NfceDocumento d where d.chave = :chave or d.chaveOriginal = :chave order by d.id desc")
    List<NfceDocumento> findPorChave(@Param("chave") String chave);

    /** Troca em massa de um status por outro; devolve a quantidade alterada. */
    @Modifying
    @Transactional
    @Query("update NfceDocumento d set d.status = :novo where d.status = :atual")
    int trocarStatus(@Param("atual") NfceStatus atual, @Param("novo") NfceStatus novo);
}
