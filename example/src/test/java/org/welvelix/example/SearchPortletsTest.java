/*
 * Renders each search portlet the way PortletHost does. Before rendering, a test writes a global
 * setting through the SettingService of the current container, then checks that the value shows up
 * in the view markup, the edit markup, or both. PortletHost.render begins its request on that same
 * current container, so the portlets read the setting written here.
 */
package org.welvelix.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.portlet.Portlet;
import javax.portlet.PortletMode;

import org.junit.jupiter.api.Test;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.quicksearch.QuicksearchPortlet;
import org.welvelix.commons.searchadministration.SearchadministrationPortlet;
import org.welvelix.commons.unifiedsearch.UnifiedsearchPortlet;
import org.welvelix.container.ExoContainerContext;

/**
 * Each portlet rendered through its portlet class as the host renders it.
 */
class SearchPortletsTest {

  /**
   * Taken from the current container, which is the one PortletHost renders in, so settings written
   * here are the ones the portlets read.
   */
  private final SettingService settingService = ExoContainerContext.getCurrentContainer()
                                                                   .getComponentInstanceOfType(SettingService.class);

  @Test
  void theQuickSearchRendersItsBoxAndItsSettings() throws Exception {
    // Set before rendering so that the markup shows 7 rather than the default of 5, proving the
    // setting is read and not the fallback.
    settingService.set(Context.GLOBAL, "quicksearch.resultsPerPage", "7");
    Portlet portlet = PortletHost.init(new QuicksearchPortlet());

    String view = PortletHost.render(portlet, PortletMode.VIEW);
    // The markup is passed as the failure message, so a failing check prints what was rendered.
    assertTrue(view.contains("<form class=\"quick-search-form\"") && view.contains("data-results-per-page=\"7\""), view);
    String edit = PortletHost.render(portlet, PortletMode.EDIT);
    assertTrue(edit.contains("<dt>Results per page</dt><dd>7</dd>"), edit);
  }

  @Test
  void theUnifiedSearchRendersItsPageAndItsSettings() throws Exception {
    // With true, the view must leave out the facets block, which the negated contains check below
    // verifies.
    settingService.set(Context.GLOBAL, "unifiedsearch.hideFacetsFilter", "true");
    Portlet portlet = PortletHost.init(new UnifiedsearchPortlet());

    String view = PortletHost.render(portlet, PortletMode.VIEW);
    assertTrue(view.contains("<div class=\"unified-search-results\">") && !view.contains("unified-search-facets"), view);
    String edit = PortletHost.render(portlet, PortletMode.EDIT);
    assertTrue(edit.contains("<dt>Hide the facets filter</dt><dd>true</dd>"), edit);
  }

  @Test
  void theSearchAdministrationRendersItsPage() throws Exception {
    // No setting is involved; the page only has to render its fixed heading.
    String view = PortletHost.render(PortletHost.init(new SearchadministrationPortlet()), PortletMode.VIEW);
    assertTrue(view.contains("<h3>Search administration</h3>"), view);
  }
}
