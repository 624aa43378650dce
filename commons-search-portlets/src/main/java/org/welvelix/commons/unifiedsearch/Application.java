package org.welvelix.commons.unifiedsearch;

/**
 * Keeps the Juzu application descriptor for the unified search package. It is built once in the
 * constructor from the runtime class and returned by the getter.
 */
public class Application {

   private final juzu.impl.plugin.application.descriptor.ApplicationDescriptor descriptor;

   /**
    * An exception while building the descriptor leaves the constructor unchanged, so no instance
    * exists without one.
    */
   public Application() throws Exception {this.descriptor = juzu.impl.plugin.application.descriptor.ApplicationDescriptor.create(getClass());}

   public juzu.impl.plugin.application.descriptor.ApplicationDescriptor getDescriptor() {return descriptor;}

}
