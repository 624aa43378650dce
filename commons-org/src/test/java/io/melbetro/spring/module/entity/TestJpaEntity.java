/*
 * JPA entity in TEST_JPA_ENTITIES with a database-generated id and a name, written by the aspect
 * tests.
 */
package io.melbetro.spring.module.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "TEST_JPA_ENTITIES")
public class TestJpaEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private String name;

  /**
   * JPA needs this no-argument constructor to load rows.
   */
  protected TestJpaEntity() {
  }

  public TestJpaEntity(Long id, String name) {
    this.id = id;
    this.name = name;
  }
}
