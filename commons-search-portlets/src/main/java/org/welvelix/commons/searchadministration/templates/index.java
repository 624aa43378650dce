/*
 * Typed handle for the search administration index.gtmpl Groovy template. The template service is
 * injected, and builder() and with() return this class's Builder rather than the parent type.
 */
package org.welvelix.commons.searchadministration.templates;

public class index extends juzu.template.Template {

   @javax.inject.Inject
   public index(juzu.impl.plugin.template.TemplateService templatePlugin) {
      super(templatePlugin, "/org/welvelix/commons/searchadministration/templates/index.gtmpl");
   }

   /**
    * Keep this path equal to the constructor's. The descriptor pairs it with this class and the
    * Groovy stub that renders it.
    */
   public static final juzu.impl.plugin.template.metadata.TemplateDescriptor DESCRIPTOR = new juzu.impl.plugin.template.metadata.TemplateDescriptor("/org/welvelix/commons/searchadministration/templates/index.gtmpl",8710484856831588348L,index.class,juzu.impl.template.spi.juzu.dialect.gtmpl.GroovyTemplateStub.class);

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
      // Qualified super call that binds the builder to the enclosing template instance needed by
      // the inner parent class.
      index.this.super();
   }

   }

}
