/*
 * Typed handle for the quicksearch edit.gtmpl Groovy template. It is injected with the template
 * service and narrows the inherited builder methods to its own Builder.
 */
package org.welvelix.commons.quicksearch.templates;

public class edit extends juzu.template.Template {

   @javax.inject.Inject
   public edit(juzu.impl.plugin.template.TemplateService templatePlugin) {
      super(templatePlugin, "/org/welvelix/commons/quicksearch/templates/edit.gtmpl");
   }

   /**
    * The template path must be the same as the one passed in the constructor. Apart from the path,
    * the descriptor also links this class to the Groovy stub that renders it.
    */
   public static final juzu.impl.plugin.template.metadata.TemplateDescriptor DESCRIPTOR = new juzu.impl.plugin.template.metadata.TemplateDescriptor("/org/welvelix/commons/quicksearch/templates/edit.gtmpl",-1149412089130984614L,edit.class,juzu.impl.template.spi.juzu.dialect.gtmpl.GroovyTemplateStub.class);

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
      // The qualified super call ties each builder to the enclosing template instance, which the
      // inner parent Builder needs.
      edit.this.super();
   }

   }

}
