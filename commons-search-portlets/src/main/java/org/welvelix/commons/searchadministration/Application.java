package org.welvelix.commons.searchadministration;

/**
 * Keeps the Juzu application descriptor for the search administration package. It is created once
 * from the runtime class in the constructor and exposed read-only.
 */
public class Application {

   private final juzu.impl.plugin.application.descriptor.ApplicationDescriptor descriptor;

   /**
    * Creation failures propagate out of the constructor, so no instance exists with a null
    * descriptor.
    */
   public Application() throws Exception {this.descriptor = juzu.impl.plugin.application.descriptor.ApplicationDescriptor.create(getClass());}

   public juzu.impl.plugin.application.descriptor.ApplicationDescriptor getDescriptor() {return descriptor;}

}
