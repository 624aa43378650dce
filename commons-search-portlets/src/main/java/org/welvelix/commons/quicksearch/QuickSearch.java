/*
 * Juzu controller of the quick search portlet. Its single view picks the edit template in edit
 * mode and the index template otherwise, then fills either one with two global settings, using a
 * default for any setting that is unset.
 */
package org.welvelix.commons.quicksearch;

import javax.inject.Inject;
import javax.portlet.PortletMode;

import juzu.Path;
import juzu.Response;
import juzu.View;
import juzu.bridge.portlet.JuzuPortlet;
import juzu.request.RequestContext;
import juzu.template.Template;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.data.Context;

/**
 * The quick search box, and in edit mode its settings.
 */
public class QuickSearch {

  @Inject
  SettingService settingService;

  @Inject
  @Path("index.gtmpl")
  org.welvelix.commons.quicksearch.templates.index index;

  @Inject
  @Path("edit.gtmpl")
  org.welvelix.commons.quicksearch.templates.edit edit;

  @View
  public Response.Content index(RequestContext requestContext) {
    // Any mode other than EDIT, including no mode property at all, renders the search box.
    Template template = PortletMode.EDIT.equals(requestContext.getProperty(JuzuPortlet.PORTLET_MODE)) ? edit : index;
    return template.with()
                   .set("resultsPerPage", setting("quicksearch.resultsPerPage", "5"))
                   .set("searchTypes", setting("quicksearch.searchTypes", "all"))
                   .ok();
  }

  /**
   * Reads the global context; null counts as unset, so an unset quicksearch.resultsPerPage gives
   * "5".
   */
  private String setting(String key, String defaultValue) {
    String value = settingService.get(Context.GLOBAL, key);
    return value != null ? value : defaultValue;
  }
}
