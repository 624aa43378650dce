package org.welvelix.commons.notification.mail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import groovy.text.GStringTemplateEngine;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.portal.branding.MailDocumentShell;
import org.junit.Test;

/**
 * The header written at the top of every notification mail must follow the recipient's palette like everything else.
 */
public class NotificationHeaderTemplateTest {

  /**
   * A path relative to the working directory, so the test must run from a module next to
   * commons-extension-webapp.
   */
  private static final String TEMPLATES = "../commons-extension-webapp/src/main/webapp/WEB-INF/notification/templates/mail/";

  // the bound palette ends up in the markup, with the logo and no light literal left
  @Test
  public void theHeaderIsWrittenInTheBoundPaletteWithTheLogo() throws Exception {
    Map<String, String> palette = new HashMap<>(MailDocumentShell.LIGHT_DEFAULTS);
    palette.put("background", "#14181B");
    palette.put("surface", "#1E2328");
    palette.put("link", "#5FA9AC");
    palette.put("border", "#3A4148");
    palette.put("logoPath", "/portal/rest/v1/platform/branding/darkLogo?v=9");
    palette.put("companyName", "ACME");
    palette.put("mode", "dark");

    String html = render(palette);
    assertTrue(html, html.contains("bgcolor=\"#1E2328\""));
    assertTrue(html, html.contains("class=\"mail-bg mail-link\""));
    assertTrue(html, html.contains("color:#5FA9AC"));
    assertTrue(html, html.contains("/portal/rest/v1/platform/branding/darkLogo?v=9"));
    assertTrue(html, html.contains("New activity"));

    // These light literals must all have been replaced by palette values.
    assertFalse("no light literal left", html.contains("#efefef") || html.contains("#2f5e92") || html.contains("#ffffff"));
  }

  // a missing palette must not print "null": it falls back to the light defaults, without any role class
  @Test
  public void aContextWithoutPaletteRendersInTheLightDefaults() throws Exception {
    String html = render(null);

    assertTrue(html, html.contains("bgcolor=\"#FFFFFF\""));
    // No palette must not print "null"; the light defaults fill in.
    assertFalse(html, html.contains("null"));
    // Without a palette no role class is written, so the header cannot make a body palette bound
    // on its own.
    assertFalse("no role class without a bound palette: " + html, html.contains("mail-"));
    assertFalse(html, MailPalette.isPaletteBound(html));
  }

  // the header writing a palette role class makes it palette bound
  @Test
  public void aBoundPaletteMakesTheHeaderPaletteBound() throws Exception {
    String html = render(new HashMap<>(MailDocumentShell.LIGHT_DEFAULTS));

    assertTrue(html, html.contains("class=\"mail-surface mail-border\""));
    assertTrue(html, html.contains("class=\"mail-bg\""));
    assertTrue(html, MailPalette.isPaletteBound(html));
  }

  /**
   * Render the real template with a writer in the context, and with the palette in the render context under the key
   * {@link MailPalette} reads.
   *
   * @param palette The palette for the recipient, or null to render without one
   * @return Rendered header markup
   * @throws Exception
   */
  static String render(Map<String, String> palette) throws Exception {
    StringWriter writer = new StringWriter();
    TemplateContext ctx = new TemplateContext();
    // The template writes through "_writer", so it must be the writer whose text is returned.
    ctx.put("_writer", writer);
    ctx.put("_templateContext", ctx);
    ctx.put("header_title", "New activity");
    if (palette != null) {
      // Left out rather than set to null, to test the fallback of a context with no palette key.
      ctx.put("MAIL_PALETTE", palette);
    }

    new GStringTemplateEngine().createTemplate(read("NotificationHeader.gtmpl")).make(ctx).writeTo(writer);
    return writer.toString();
  }

  private static String read(String name) throws Exception {
    return Files.readString(Paths.get(TEMPLATES + name), StandardCharsets.UTF_8);
  }

}
