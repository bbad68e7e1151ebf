package br.com.garvotor.equipamentos.repository;

import br.com.garvotor.equipamentos.model.TefTransacao;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repositório das transações TEF.
 */
@Repository
public interface TefTransacaoRepository extends JpaRepository<TefTransacao, Long> {

    /** Lista todas as transações, do maior id para o menor (histórico). */
    List<TefTransacao> findAllByOrderByIdDesc();
}
