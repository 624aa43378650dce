/*
 * Juzu controller of the unified search portlet. Its single view renders the edit template in edit
 * mode and the index template in any other mode. Both get three global settings as strings, each
 * replaced by a default when unset.
 */
package org.welvelix.commons.unifiedsearch;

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
 * The unified search page, and in edit mode its settings.
 */
public class Search {

  @Inject
  SettingService settingService;

  @Inject
  @Path("index.gtmpl")
  org.welvelix.commons.unifiedsearch.templates.index index;

  @Inject
  @Path("edit.gtmpl")
  org.welvelix.commons.unifiedsearch.templates.edit edit;

  @View
  public Response.Content index(RequestContext requestContext) {
    // Only EDIT selects the settings template; every other mode, or none, renders the results
    // page.
    Template template = PortletMode.EDIT.equals(requestContext.getProperty(JuzuPortlet.PORTLET_MODE)) ? edit : index;
    return template.with()
                   .set("resultsPerPage", setting("unifiedsearch.resultsPerPage", "10"))
                   .set("searchTypes", setting("unifiedsearch.searchTypes", "all"))
                   .set("hideFacetsFilter", setting("unifiedsearch.hideFacetsFilter", "false"))
                   .ok();
  }

  /**
   * A null from the setting service means the key was never set, so an unset
   * unifiedsearch.hideFacetsFilter reaches the template as "false"; the template decides what the
   * string means.
   */
  private String setting(String key, String defaultValue) {
    String value = settingService.get(Context.GLOBAL, key);
    return value != null ? value : defaultValue;
  }
}
