package org.welvelix.example;

import javax.portlet.Portlet;
import javax.portlet.PortletMode;

import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.welvelix.commons.quicksearch.QuicksearchPortlet;
import org.welvelix.commons.searchadministration.SearchadministrationPortlet;
import org.welvelix.commons.unifiedsearch.UnifiedsearchPortlet;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;

/**
 * Does the portlet host's part: starts the kernel container from the project's configuration, inits
 * the three search portlets and prints what they render, in view mode and, where they have one, in
 * edit mode.
 */
public class PortletHost {

  /**
   * Each portlet is inited once and then reused for all of its renders; search administration is
   * rendered in view mode only.
   */
  public static void main(String[] args) throws Exception {
    Portlet quickSearch = init(new QuicksearchPortlet());
    Portlet unifiedSearch = init(new UnifiedsearchPortlet());
    Portlet searchAdministration = init(new SearchadministrationPortlet());
    print("quick search, view", render(quickSearch, PortletMode.VIEW));
    print("quick search, edit", render(quickSearch, PortletMode.EDIT));
    print("unified search, view", render(unifiedSearch, PortletMode.VIEW));
    print("unified search, edit", render(unifiedSearch, PortletMode.EDIT));
    print("search administration, view", render(searchAdministration, PortletMode.VIEW));
  }

  public static Portlet init(Portlet portlet) throws Exception {
    MockPortletConfig config = new MockPortletConfig(new MockPortletContext());
    // Tells Juzu to use Guice for injection; this is the only init parameter the portlets get.
    config.addInitParameter("juzu.inject", "guice");
    portlet.init(config);
    return portlet;
  }

  /**
   * Renders the portlet in the mode, in a request of the kernel container.
   */
  public static String render(Portlet portlet, PortletMode mode) throws Exception {
    ExoContainer container = ExoContainerContext.getCurrentContainer();
    MockRenderResponse response = new MockRenderResponse();
    // The render runs inside a request of the container, and end() sits in finally so the request
    // is closed even when render throws.
    RequestLifeCycle.begin(container);
    try {
      portlet.render(new MockRenderRequest(mode), response);
    } finally {
      RequestLifeCycle.end();
    }
    // Read after end(); the markup was already written into the response during render.
    return response.getContentAsString();
  }

  private static void print(String title, String markup) {
    System.out.println("== " + title);
    System.out.println(markup);
  }
}
