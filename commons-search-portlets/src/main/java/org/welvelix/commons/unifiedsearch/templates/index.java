/*
 * Typed handle for the unified search index.gtmpl Groovy template. It is injected with the
 * template service and returns its own Builder from both builder methods.
 */
package org.welvelix.commons.unifiedsearch.templates;

public class index extends juzu.template.Template {

   @javax.inject.Inject
   public index(juzu.impl.plugin.template.TemplateService templatePlugin) {
      super(templatePlugin, "/org/welvelix/commons/unifiedsearch/templates/index.gtmpl");
   }

   /**
    * This path must match the constructor's. The descriptor also pairs the template with this
    * class and the Groovy stub that renders it.
    */
   public static final juzu.impl.plugin.template.metadata.TemplateDescriptor DESCRIPTOR = new juzu.impl.plugin.template.metadata.TemplateDescriptor("/org/welvelix/commons/unifiedsearch/templates/index.gtmpl",-3959591270316805246L,index.class,juzu.impl.template.spi.juzu.dialect.gtmpl.GroovyTemplateStub.class);

@Override
public Builder builder() {
return new Builder();
}

@Override
public Builder with() {
   return (Builder)super.with();
}

public class Builder extends juzu.template.Template.Builder {

   public Builder() {
      // Binds the builder to the enclosing index instance with a qualified superclass constructor
      // call, as the inner parent requires.
      index.this.super();
   }

   }

}
