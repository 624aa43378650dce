/*
 * Maps a settings context to STG_CONTEXTS under the JPQL entity name SettingsContextEntity, which
 * SettingContextDAO queries; its CONTEXT_ID is the key that settings join on.
 */
package org.welvelix.settings.jpa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A settings context: its type (a {@link org.welvelix.commons.api.settings.data.Context} name) and
 * the name of its owner.
 */
@Entity(name = "SettingsContextEntity")
@Table(name = "STG_CONTEXTS")
public class ContextEntity
{
   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "CONTEXT_ID")
   private Long id;

   @Column(name = "TYPE")
   private String type;

   @Column(name = "NAME")
   private String name;

   public Long getId()
   {
      return id;
   }

   /**
    * The setters return the entity so JPASettingServiceImpl can build a new context in one
    * expression before creating it.
    */
   public ContextEntity setType(String type)
   {
      this.type = type;
      return this;
   }

   public ContextEntity setName(String name)
   {
      this.name = name;
      return this;
   }
}
