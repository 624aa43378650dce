package org.welvelix.commons.searchadministration;

/**
 * Registers the single view handler for SearchAdministration.index and gives callers a static way
 * to request that view. Unlike the other controllers, the target method takes no arguments, so the
 * parameter list is empty. DESCRIPTOR wraps the handler built in the static block.
 */
public class SearchAdministration_ {

   private static final Class<SearchAdministration> TYPE = SearchAdministration.class;
   private static final juzu.impl.request.ControllerHandler<juzu.request.Phase.View> indexHandler;

   static {
      indexHandler = new juzu.impl.request.ControllerHandler<juzu.request.Phase.View>(
         "SearchAdministration.index",
         juzu.request.Phase.VIEW,
         TYPE,
         juzu.impl.common.Tools.safeGetMethod(
            TYPE,
            "index"),
         java.util.Arrays.<juzu.impl.request.ControlParameter>asList());
   }

   public static juzu.request.Phase.View.Dispatch index() {
      return juzu.impl.request.Request.createViewDispatch(indexHandler);
   }

   /**
    * Declared after the static block on purpose, because static initializers run in order and an
    * earlier position would see a null handler.
    */
   public final static juzu.impl.plugin.controller.descriptor.ControllerDescriptor DESCRIPTOR = new juzu.impl.plugin.controller.descriptor.ControllerDescriptor(TYPE, java.util.Arrays.<juzu.impl.request.ControllerHandler<?>>asList(
      indexHandler));
}
