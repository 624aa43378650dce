package org.welvelix.portal.branding;

import java.util.Map;

/**
 * The document that a mail body is wrapped in, written for a display mode.
 */
public final class MailDocumentShell {

  /**
   * The light palette of a mail, and the value of every key that a palette does not give.
   */
  public static final Map<String, String> LIGHT_DEFAULTS = Map.of("mode", "light",
                                                                  "background", "#F0F0F0",
                                                                  "surface", "#FFFFFF",
                                                                  "text", "#20282C",
                                                                  "link", "#2F5E92",
                                                                  "border", "#DCDFE2");

  private MailDocumentShell() {
  }

  /**
   * @param mode light, dark or auto
   * @param dark the dark palette that the client's dark query applies to the role classes in auto
   *          mode, else null
   */
  public static String document(String body, String mode, Map<String, String> dark) {
    StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">");
    // With a dark palette the client chooses between "light dark"; otherwise the mode itself is
    // declared, such as "dark".
    html.append("<meta name=\"color-scheme\" content=\"").append(dark == null ? mode : "light dark").append("\">");
    if (dark != null) {
      // !important lets the query override the inline light colours on role-classed elements. The
      // dark map comes merged over the light defaults, so all five keys have a value.
      html.append("<style>@media (prefers-color-scheme: dark){")
          .append(".mail-bg{background-color:").append(dark.get("background")).append(" !important;}")
          .append(".mail-surface{background-color:").append(dark.get("surface")).append(" !important;}")
          .append(".mail-text{color:").append(dark.get("text")).append(" !important;}")
          .append(".mail-link{color:").append(dark.get("link")).append(" !important;}")
          .append(".mail-border{border-color:").append(dark.get("border")).append(" !important;}")
          .append(".mail-logo-light{display:none !important;}")
          .append(".mail-logo-dark{display:inline !important;}")
          .append("}</style>");
    }
    // The body is inserted as markup, unescaped.
    return html.append("</head><body>").append(body).append("</body></html>").toString();
  }
}
