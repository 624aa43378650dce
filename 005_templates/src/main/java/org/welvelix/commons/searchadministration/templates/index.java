package org.welvelix.commons.searchadministration.templates;

import javax.inject.Inject;

import juzu.impl.plugin.template.TemplateService;
import juzu.impl.plugin.template.metadata.TemplateDescriptor;
import juzu.impl.template.spi.juzu.dialect.gtmpl.GroovyTemplateStub;
import juzu.template.Template;

public class index extends Template {
   @Inject
   public index(TemplateService templatePlugin) {
        super(templatePlugin, "/org/welvelix/commons/searchadministration/templates/index.gtmpl");
    }
    /**
     * The descriptor path must match the path passed to the constructor, since both name the same
     * template resource.
     */
    public static final TemplateDescriptor DESCRIPTOR = new TemplateDescriptor("/org/welvelix/commons/searchadministration/templates/index.gtmpl", -539940104237597661L, index.class, juzu.impl.template.spi.juzu.dialect.gtmpl.GroovyTemplateStub.class);
    @Override
    public Builder builder() {
        return new Builder();
    }
    @Override
    public Builder with() {
        // The cast holds only while builder() returns this Builder, which super.with() is taken to
        // return.
        return (Builder)super.with();
    }
    public class Builder extends Template.Builder {
        public Builder() {
            // Binding to index.this ties each builder to the enclosing template instance.
            super(index.this);
        }
    }
}
