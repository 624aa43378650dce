package org.welvelix.commons.notification.mail;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.portal.branding.MailDocumentShell;

/**
 * The palette that a mail is written in: light, dark, or auto, where one document carries both and
 * the client's query chooses. A body is written in its recipient's palette only when it is bound
 * to it, painting palette roles ({@code mail-bg}, {@code mail-surface}, {@code mail-text},
 * {@code mail-link}, {@code mail-border}); a body with colours of its own stays light.
 */
public final class MailPalette {

  private static final Logger  LOG       = Logger.getLogger(MailPalette.class.getName());

  /** The key of the palette in the context that the templates are rendered with. */
  public static final String   KEY       = "MAIL_PALETTE";

  /**
   * Matches a role class on any element anywhere in the markup; one is enough to bind the whole
   * body.
   */
  private static final Pattern ROLE      = Pattern.compile("class=\"[^\"]*\\bmail-(bg|surface|text|link|border)\\b");

  /**
   * A body that already starts with a doctype or html tag, after optional whitespace, is a
   * finished document.
   */
  private static final Pattern DOCUMENT  = Pattern.compile("^\\s*(<!DOCTYPE|<html)", Pattern.CASE_INSENSITIVE);

  private MailPalette() {
  }

  /**
   * @return the palette of the recipient's mode over the light defaults; in auto the light one
   *         with the dark logo; the light defaults when the branding fails
   */
  public static Map<String, String> forRecipient(BrandingService brandingService, String user) {
    // Any runtime failure of the branding gives the light defaults instead of stopping the mail.
    try {
      String mode = mode(brandingService, user);
      // In auto the inline palette is the light one; the dark palette only lends its logo keys
      // below.
      Map<String, String> palette = merged(brandingService.getMailPalette(mode.equals("dark")));
      if (mode.equals("auto")) {
        Map<String, String> dark = brandingService.getMailPalette(true);
        putIfNotNull(palette, "darkLogoPath", dark.get("logoPath"));
        putIfNotNull(palette, "darkLogoIsSvg", dark.get("logoIsSvg"));
      }
      // The normalised mode replaces any "mode" the branding palette carried.
      palette.put("mode", mode);
      return palette;
    } catch (RuntimeException e) {
      LOG.log(Level.WARNING, "Cannot read the mail palette of " + user + ", the light one is used", e);
      // A copy, because LIGHT_DEFAULTS is immutable and callers may put into the result.
      return new HashMap<>(MailDocumentShell.LIGHT_DEFAULTS);
    }
  }

  /**
   * @return the palette of the template context, the light defaults when it has none
   */
  @SuppressWarnings("unchecked")
  public static Map<String, String> of(TemplateContext ctx) {
    Map<String, String> palette = (Map<String, String>) ctx.get(KEY);
    // The context's palette is returned as is, not merged over the defaults. The fallback is the
    // immutable defaults map itself.
    return palette != null ? palette : MailDocumentShell.LIGHT_DEFAULTS;
  }

  /**
   * @return the logo of the palette joined to the base URL: in auto with both logos a light and a
   *         dark version, else one; an SVG logo is written as the company name
   */
  public static String logoHtml(Map<String, String> palette, String baseUrl) {
    String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    String name = escape(palette.getOrDefault("companyName", ""));
    // Both logos are needed. A light logo alone gets no class, so the dark query cannot hide it
    // and leave nothing shown.
    if ("auto".equals(palette.get("mode")) && palette.get("logoPath") != null && palette.get("darkLogoPath") != null) {
      // The dark version starts hidden inline. display:none covers most clients and mso-hide:all
      // covers Outlook, until the dark query shows it.
      return logo(base + palette.get("logoPath"), palette.get("logoIsSvg"), name, " class=\"mail-logo-light\"", "")
          + logo(base + palette.get("darkLogoPath"), palette.get("darkLogoIsSvg"), name, " class=\"mail-logo-dark\"",
                 "display:none;mso-hide:all;");
    }
    // With no logo path, the company name is written instead.
    return logo(palette.get("logoPath") == null ? null : base + palette.get("logoPath"), palette.get("logoIsSvg"), name, "", "");
  }

  /**
   * @return the body in the document of the recipient's mode
   */
  public static String wrap(BrandingService brandingService, String body, String user) {
    String mode;
    try {
      // A failure to read the mode falls back to light rather than failing the mail.
      mode = mode(brandingService, user);
    } catch (RuntimeException e) {
      LOG.log(Level.WARNING, "Cannot read the display mode of " + user + ", the light one is used", e);
      mode = "light";
    }
    return wrapInMode(brandingService, body, mode);
  }

  /**
   * @return the body, its content colours fitted to the mode, in the document of the mode; only in
   *         auto is the dark palette read, for the client's dark query
   */
  public static String wrapInMode(BrandingService brandingService, String body, String mode) {
    Map<String, String> dark = null;
    // Only auto needs the dark palette. If it cannot be read, the mail drops to light, so the
    // document never writes a query without colours.
    if (mode.equals("auto")) {
      try {
        dark = merged(brandingService.getMailPalette(true));
      } catch (RuntimeException e) {
        LOG.log(Level.WARNING, "Cannot read the dark mail palette, the light one is used", e);
        mode = "light";
      }
    }
    // Colours are fitted with the final mode, so a fallback to light leaves the body as written.
    return MailDocumentShell.document(MailContentColors.apply(body, mode), mode, dark);
  }

  /**
   * @return the body in the document of the recipient's mode when it is palette bound, else in the
   *         light one
   */
  public static String wrapForRecipient(BrandingService brandingService, String body, String user) {
    // An unbound body goes out light without reading the recipient's mode at all.
    return isPaletteBound(body) ? wrap(brandingService, body, user) : wrapInMode(brandingService, body, "light");
  }

  /**
   * Wraps the body of the message and its footer in the document for the recipient, unless the
   * body is a whole document already.
   */
  public static void wrapMessage(BrandingService brandingService, MessageInfo message, String user) {
    // A finished document is left alone, footer included.
    if (DOCUMENT.matcher(message.getBody()).find()) {
      return;
    }
    // The footer goes inside the document, then is cleared so it cannot be added again after the
    // closing html tag.
    String body = message.getFooter() == null ? message.getBody() : message.getBody() + message.getFooter();
    message.body(wrapForRecipient(brandingService, body, user)).footer(null);
  }

  /**
   * @return whether the markup paints a palette role
   */
  public static boolean isPaletteBound(String html) {
    return ROLE.matcher(html).find();
  }

  private static String mode(BrandingService brandingService, String user) {
    String mode = brandingService.getDisplayMode(user);
    mode = mode == null ? "light" : mode.toLowerCase(Locale.ROOT);
    // Any mode other than dark or auto counts as light.
    return mode.equals("dark") || mode.equals("auto") ? mode : "light";
  }

  private static Map<String, String> merged(Map<String, String> palette) {
    // Null values from the branding never overwrite a default key.
    Map<String, String> merged = new HashMap<>(MailDocumentShell.LIGHT_DEFAULTS);
    if (palette != null) {
      palette.forEach((key, value) -> putIfNotNull(merged, key, value));
    }
    return merged;
  }

  private static void putIfNotNull(Map<String, String> palette, String key, String value) {
    if (value != null) {
      palette.put(key, value);
    }
  }

  private static String logo(String url, String isSvg, String name, String cssClass, String hidden) {
    // Boolean.parseBoolean(null) is false, so a missing flag means a raster logo.
    if (url == null || Boolean.parseBoolean(isSvg)) {
      return "<span" + cssClass + " style=\"" + hidden + "font-weight:bold;font-size:18px;\">" + name + "</span>";
    }
    return "<img" + cssClass + " src=\"" + url + "\" alt=\"" + name + "\" height=\"32\" style=\"" + hidden
        + "height:32px;border:0;\">";
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
