package org.welvelix.commons.searchadministration;

/**
 * Portlet entry point whose application name is fixed to the searchadministration package whatever
 * the portlet configuration holds.
 */
public class SearchadministrationPortlet extends juzu.bridge.portlet.JuzuPortlet {

   protected String getApplicationName(javax.portlet.PortletConfig config) {
      return "org.welvelix.commons.searchadministration";
   }
}
