/*
 * Maps one setting value to STG_SETTINGS, tied to its context through the CONTEXT_ID foreign key;
 * SettingsDAO finds it by the context's type and the setting's name.
 */
package org.welvelix.settings.jpa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * The value of a named setting in a settings context.
 */
@Entity(name = "SettingsEntity")
@Table(name = "STG_SETTINGS")
public class SettingsEntity
{
   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "SETTING_ID")
   private Long id;

   /**
    * Many settings can share one context; this join lets the query filter on s.context.type.
    */
   @ManyToOne
   @JoinColumn(name = "CONTEXT_ID")
   private ContextEntity context;

   @Column(name = "NAME")
   private String name;

   @Column(name = "SETTING_VALUE")
   private String value;

   public SettingsEntity setContext(ContextEntity context)
   {
      this.context = context;
      return this;
   }

   public SettingsEntity setName(String name)
   {
      this.name = name;
      return this;
   }

   public String getValue()
   {
      return value;
   }

   /**
    * Returns the entity so a changed value can be passed straight to update.
    */
   public SettingsEntity setValue(String value)
   {
      this.value = value;
      return this;
   }
}
