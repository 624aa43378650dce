/*
 * Registers the single view handler for QuickSearch.index and gives callers a static way to
 * request that view. The static block builds the handler from the handler name, the view phase,
 * the controller class and its index(RequestContext) method. DESCRIPTOR then wraps that one
 * handler.
 */
package org.welvelix.commons.quicksearch;

public class QuickSearch_ {

   private static final Class<QuickSearch> TYPE = QuickSearch.class;
   private static final juzu.impl.request.ControllerHandler<juzu.request.Phase.View> indexHandler;

   static {
      // The method is looked up by name and by its RequestContext parameter type. The one
      // ContextualParameter named requestContext matches that argument, so its value comes from
      // the request context.
      indexHandler = new juzu.impl.request.ControllerHandler<juzu.request.Phase.View>(
         "QuickSearch.index",
         juzu.request.Phase.VIEW,
         TYPE,
         juzu.impl.common.Tools.safeGetMethod(
            TYPE,
            "index", juzu.request.RequestContext.class),
         java.util.Arrays.<juzu.impl.request.ControlParameter>asList(
            new juzu.impl.request.ContextualParameter("requestContext", juzu.request.RequestContext.class)));
   }

   /**
    * Takes no arguments because the handler's only parameter is contextual and supplied when the
    * request runs.
    */
   public static juzu.request.Phase.View.Dispatch index() {
      return juzu.impl.request.Request.createViewDispatch(indexHandler);
   }

   /**
    * Must stay below the static block: static initializers run in text order, so placed earlier it
    * would capture a null indexHandler.
    */
   public final static juzu.impl.plugin.controller.descriptor.ControllerDescriptor DESCRIPTOR = new juzu.impl.plugin.controller.descriptor.ControllerDescriptor(TYPE, java.util.Arrays.<juzu.impl.request.ControllerHandler<?>>asList(
      indexHandler));
}
