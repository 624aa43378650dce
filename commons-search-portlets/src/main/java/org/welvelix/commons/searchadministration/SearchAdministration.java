/*
 * Juzu controller of the search administration portlet, whose single view renders index.gtmpl
 * without parameters.
 */
package org.welvelix.commons.searchadministration;

import javax.inject.Inject;

import juzu.Path;
import juzu.Response;
import juzu.View;

/**
 * The search administration page.
 */
public class SearchAdministration {

  @Inject
  @Path("index.gtmpl")
  org.welvelix.commons.searchadministration.templates.index index;

  @View
  public Response.Content index() {
    return index.ok();
  }
}
