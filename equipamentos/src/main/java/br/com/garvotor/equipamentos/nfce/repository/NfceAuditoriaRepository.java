/*
 * Spring Data repository for NFC-e audit entries with Long ids; its specification executor lets
 * NfceAuditoriaService run filtered, paged queries.
 */
package br.com.garvotor.equipamentos.nfce.repository;

import br.com.garvotor.equipamentos.nfce.model.NfceAuditoria;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface NfceAuditoriaRepository extends JpaRepository<NfceAuditoria, Long>, JpaSpecificationExecutor<NfceAuditoria> {
}
