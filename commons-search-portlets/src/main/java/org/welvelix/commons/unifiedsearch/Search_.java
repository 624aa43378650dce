package org.welvelix.commons.unifiedsearch;

/**
 * Registers the single view handler for Search.index and gives callers a static way to request
 * that view. The static block ties the handler name and view phase to the index(RequestContext)
 * method of Search. DESCRIPTOR then lists that one handler for the framework.
 */
public class Search_ {

   private static final Class<Search> TYPE = Search.class;
   private static final juzu.impl.request.ControllerHandler<juzu.request.Phase.View> indexHandler;

   static {
      // The method is resolved by name plus its RequestContext parameter type. The contextual
      // parameter named requestContext fills that argument from the current request context.
      indexHandler = new juzu.impl.request.ControllerHandler<juzu.request.Phase.View>(
         "Search.index",
         juzu.request.Phase.VIEW,
         TYPE,
         juzu.impl.common.Tools.safeGetMethod(
            TYPE,
            "index", juzu.request.RequestContext.class),
         java.util.Arrays.<juzu.impl.request.ControlParameter>asList(
            new juzu.impl.request.ContextualParameter("requestContext", juzu.request.RequestContext.class)));
   }

   /**
    * No arguments are needed because the handler's only parameter is contextual.
    */
   public static juzu.request.Phase.View.Dispatch index() {
      return juzu.impl.request.Request.createViewDispatch(indexHandler);
   }

   /**
    * Has to follow the static block, since static initializers run top to bottom and an earlier
    * placement would capture null.
    */
   public final static juzu.impl.plugin.controller.descriptor.ControllerDescriptor DESCRIPTOR = new juzu.impl.plugin.controller.descriptor.ControllerDescriptor(TYPE, java.util.Arrays.<juzu.impl.request.ControllerHandler<?>>asList(
      indexHandler));
}
