package org.welvelix.commons.api.notification.service.template;

import java.util.HashMap;

/**
 * The values that a notification template is rendered with.
 */
public class TemplateContext extends HashMap<String, Object> {

  /**
   * Declared because HashMap is serializable, and so is this map.
   */
  private static final long serialVersionUID = 1L;
}
