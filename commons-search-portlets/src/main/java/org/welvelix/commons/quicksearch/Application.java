/*
 * Keeps the Juzu application descriptor for this package. It is built once in the constructor from
 * the runtime class and read back through the getter.
 */
package org.welvelix.commons.quicksearch;

public class Application {

   private final juzu.impl.plugin.application.descriptor.ApplicationDescriptor descriptor;

   /**
    * Any exception thrown while creating the descriptor passes out of the constructor, so no
    * instance exists without a descriptor.
    */
   public Application() throws Exception {this.descriptor = juzu.impl.plugin.application.descriptor.ApplicationDescriptor.create(getClass());}

   public juzu.impl.plugin.application.descriptor.ApplicationDescriptor getDescriptor() {return descriptor;}

}
