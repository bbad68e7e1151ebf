/*
 * Spring Data repository for NfceInutilizacao records with Long ids, offering only the inherited
 * CRUD, paging and sorting methods.
 */
package br.com.garvotor.equipamentos.nfce.repository;

import br.com.garvotor.equipamentos.nfce.model.NfceInutilizacao;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NfceInutilizacaoRepository extends JpaRepository<NfceInutilizacao, Long> {
}
