package org.welvelix.commons.unifiedsearch;

/**
 * Portlet entry point that always names the unifiedsearch Juzu application, whatever the supplied
 * configuration holds.
 */
public class UnifiedsearchPortlet extends juzu.bridge.portlet.JuzuPortlet {

   protected String getApplicationName(javax.portlet.PortletConfig config) {
      return "org.welvelix.commons.unifiedsearch";
   }
}
