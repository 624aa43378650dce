/*
 * Spring Data repository for TestJpaEntity rows with Long ids; its CRUD and count methods come
 * from JpaRepository.
 */
package io.melbetro.spring.module.dao;

import io.melbetro.spring.module.entity.TestJpaEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TestJpaDao extends JpaRepository<TestJpaEntity, Long> {
}
