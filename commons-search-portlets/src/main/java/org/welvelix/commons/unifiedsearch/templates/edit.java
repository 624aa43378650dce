/*
 * Typed handle for the unified search edit.gtmpl Groovy template. It receives the template service
 * by injection and narrows builder() and with() to its own Builder class.
 */
package org.welvelix.commons.unifiedsearch.templates;

public class edit extends juzu.template.Template {

   @javax.inject.Inject
   public edit(juzu.impl.plugin.template.TemplateService templatePlugin) {
      super(templatePlugin, "/org/welvelix/commons/unifiedsearch/templates/edit.gtmpl");
   }

   /**
    * The path must stay identical to the constructor argument. The descriptor also links the
    * template to this class and its Groovy rendering stub.
    */
   public static final juzu.impl.plugin.template.metadata.TemplateDescriptor DESCRIPTOR = new juzu.impl.plugin.template.metadata.TemplateDescriptor("/org/welvelix/commons/unifiedsearch/templates/edit.gtmpl",-8362197016151801315L,edit.class,juzu.impl.template.spi.juzu.dialect.gtmpl.GroovyTemplateStub.class);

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
      // Qualified super call tying the builder to its outer template instance, which the inner
      // parent class needs.
      edit.this.super();
   }

   }

}
