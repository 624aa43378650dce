/*
 * Typed handle for the quicksearch index.gtmpl Groovy template. It receives the template service
 * by injection and returns its own Builder type from builder() and with().
 */
package org.welvelix.commons.quicksearch.templates;

public class index extends juzu.template.Template {

   @javax.inject.Inject
   public index(juzu.impl.plugin.template.TemplateService templatePlugin) {
      super(templatePlugin, "/org/welvelix/commons/quicksearch/templates/index.gtmpl");
   }

   /**
    * The path here must be the same one given to the constructor. The descriptor also ties the
    * template to this class and to its Groovy rendering stub.
    */
   public static final juzu.impl.plugin.template.metadata.TemplateDescriptor DESCRIPTOR = new juzu.impl.plugin.template.metadata.TemplateDescriptor("/org/welvelix/commons/quicksearch/templates/index.gtmpl",-225302299287617106L,index.class,juzu.impl.template.spi.juzu.dialect.gtmpl.GroovyTemplateStub.class);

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
      // Binds the new builder to the outer index instance through a qualified superclass
      // constructor call, as the inner parent class needs.
      index.this.super();
   }

   }

}
