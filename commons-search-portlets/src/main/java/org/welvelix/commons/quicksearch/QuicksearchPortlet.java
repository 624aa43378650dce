/*
 * Portlet entry point that ignores its configuration and always names the Juzu application in the
 * quicksearch package.
 */
package org.welvelix.commons.quicksearch;

public class QuicksearchPortlet extends juzu.bridge.portlet.JuzuPortlet {

   protected String getApplicationName(javax.portlet.PortletConfig config) {
      return "org.welvelix.commons.quicksearch";
   }
}
