package org.welvelix.commons.notification.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.portal.branding.MailDocumentShell;
import org.junit.Test;

/**
 * The palette contract: the recipient's mode picks the palette the mail is written in; the 'automatic' mode is one
 * document carrying both palettes, chosen by the client's query, with a logo for each.
 */
public class MailPaletteTest {

  /**
   * The company name holds markup characters so the tests can check it comes out escaped.
   */
  private static final Map<String, String> LIGHT = Map.of("surface", "#FFFFFF", "text", "#20282C",
                                                          "logoPath", "/portal/rest/v1/platform/branding/logo?v=7",
                                                          "logoIsSvg", "false",
                                                          "companyName", "ACME <&>");
  /**
   * The dark palette gives no background and its logo is an SVG; both cases are tested below.
   */
  private static final Map<String, String> DARK  = Map.of("surface", "#1E2328", "text", "#E6E9EB",
                                                          "logoPath", "/portal/rest/v1/platform/branding/darkLogo?v=9",
                                                          "logoIsSvg", "true",
                                                          "companyName", "ACME <&>");

  // the dark theme gives no background: the keys it does not give keep their default
  @Test
  public void aDarkRecipientGetsTheDarkPaletteInline() {
    Map<String, String> palette = MailPalette.forRecipient(branding("dark"), "mary");

    assertEquals("#1E2328", palette.get("surface"));
    assertEquals("dark", palette.get("mode"));
    // "#F0F0F0" is the default filled in for a key the dark palette lacks.
    assertEquals("a key the theme does not give keeps its default", "#F0F0F0", palette.get("background"));
  }

  // in auto the light palette is inline and both logos are written, the dark one hidden until the dark media query
  // shows it; the company name is escaped
  @Test
  public void anAutomaticRecipientGetsTheLightPaletteInlineAndBothLogos() {
    Map<String, String> palette = MailPalette.forRecipient(branding("AUTO"), "mary");

    assertEquals("#FFFFFF", palette.get("surface"));
    assertEquals("auto", palette.get("mode"));

    String logo = MailPalette.logoHtml(palette, "https://mail.example");
    // The base URL is joined to the logo path; both the no-slash case here and the trailing-slash
    // case below give one slash.
    assertTrue(logo, logo.contains("<img class=\"mail-logo-light\" src=\"https://mail.example/portal/rest/v1/platform/branding/logo?v=7\""));
    // An SVG logo is replaced by the company name, and mso-hide keeps Outlook from showing the
    // hidden block.
    assertTrue("the dark version is an SVG: the company name, hidden until the dark media query shows it",
               logo.contains("<span class=\"mail-logo-dark\" style=\"display:none;mso-hide:all;"));
    assertTrue("the company name is escaped", logo.contains("ACME &lt;&amp;&gt;"));
    assertFalse(logo.contains("ACME <&>"));
  }

  // an explicit mode has ONE version: a lone image when its logo is not an SVG, the company name when it is
  @Test
  public void anExplicitModeShowsOneLogoAndAnSvgOneAsTheCompanyName() {
    String light = MailPalette.logoHtml(MailPalette.forRecipient(branding("light"), "mary"), "https://mail.example/");
    // The alt text carries the escaped company name.
    assertEquals("<img src=\"https://mail.example/portal/rest/v1/platform/branding/logo?v=7\" alt=\"ACME &lt;&amp;&gt;\" height=\"32\" style=\"height:32px;border:0;\">", light);

    String dark = MailPalette.logoHtml(MailPalette.forRecipient(branding("dark"), "mary"), "https://mail.example");
    assertEquals("<span style=\"font-weight:bold;font-size:18px;\">ACME &lt;&amp;&gt;</span>", dark);
  }

  // the palette must never stop a mail from being sent: a failing branding falls back to the light defaults
  @Test
  public void aFailingPaletteNeverStopsTheMail() {
    BrandingService brandingService = mock(BrandingService.class);
    // Reading the mode throws; forRecipient and wrap must both recover with the light palette
    // instead of failing.
    when(brandingService.getDisplayMode("mary")).thenThrow(new IllegalStateException("down"));

    Map<String, String> palette = MailPalette.forRecipient(brandingService, "mary");
    assertEquals(MailDocumentShell.LIGHT_DEFAULTS.get("surface"), palette.get("surface"));
    assertEquals("light", palette.get("mode"));

    String document = MailPalette.wrap(brandingService, "<table></table>", "mary");
    assertTrue(document, document.contains("content=\"light\"") && document.contains("<table></table>"));
  }

  // the palette is read from the template context, with the built-in light one when the context carries none
  @Test
  public void aContextWithoutPaletteGetsTheBuiltInLightOne() {
    Map<String, String> palette = MailPalette.of(new TemplateContext());
    assertEquals("#FFFFFF", palette.get("surface"));
    assertEquals("light", palette.get("mode"));

    TemplateContext ctx = new TemplateContext();
    // A palette in the context replaces the built-in one.
    ctx.put("MAIL_PALETTE", Map.of("surface", "#000000"));
    assertEquals("#000000", MailPalette.of(ctx).get("surface"));
  }

  // the dark block is written ONLY for a recipient whose client decides; under an explicit dark mode the document is
  // dark itself and the dark palette is not read again
  @Test
  public void theDarkBlockIsWrittenForAnAutomaticRecipientOnly() {
    String document = MailPalette.wrap(branding("auto"), "<table></table>", "mary");
    assertTrue(document, document.contains("@media (prefers-color-scheme: dark)"));
    // The dark block holds the dark surface as an !important override for the media query.
    assertTrue(document, document.contains(".mail-surface{background-color:#1E2328 !important;}"));

    BrandingService dark = branding("dark");
    document = MailPalette.wrap(dark, "<table></table>", "mary");
    assertFalse(document, document.contains("@media"));
    assertTrue(document, document.contains("content=\"dark\""));
    // Under explicit dark the document is built from the dark palette without reading it for the
    // query block.
    verify(dark, never()).getMailPalette(true);
  }

  // the footer lands inside the document, right after the body
  @Test
  public void theFooterGoesIntoTheDocumentOnce() {
    MessageInfo message = new MessageInfo().body("<table>body</table>").footer("<tr>footer</tr>");
    MailPalette.wrapMessage(branding("light"), message, "mary");

    String sent = message.makeEmailNotification().getBody();
    assertTrue(sent, sent.startsWith("<!DOCTYPE html>"));
    // The footer is inside the closing body and html tags, which end the document.
    assertTrue(sent, sent.endsWith("</body></html>"));
    assertTrue(sent, sent.contains("<table>body</table><tr>footer</tr>"));
  }

  /**
   * A body that names colours is wrapped in the light document, even when its recipient is running dark or auto.
   */
  @Test
  public void aBodyWithLiteralColoursStaysLightWhateverTheRecipientMode() {
    for (String mode : new String[] { "dark", "auto" }) {
      // A literal colour makes the body unbound, so light is kept even though the recipient reads
      // dark or auto.
      MessageInfo message = new MessageInfo().body("<table style=\"color:#333\">literal</table>").footer("<tr>footer</tr>");
      MailPalette.wrapMessage(branding(mode), message, "mary");

      String sent = message.makeEmailNotification().getBody();
      assertTrue(mode, sent.contains("content=\"light\""));
      assertFalse(mode, sent.contains("content=\"dark\""));
      assertFalse(mode, sent.contains("@media"));
    }
  }

  /**
   * A body that follows the palette is wrapped in the recipient's mode: it only paints roles, never a colour of its
   * own.
   */
  @Test
  public void aPaletteBoundBodyIsWrappedInTheRecipientMode() {
    String body = "<table class=\"mail-bg\"><tr><td class=\"mail-surface mail-text\">bound</td></tr></table>";

    MessageInfo dark = new MessageInfo().body(body);
    MailPalette.wrapMessage(branding("dark"), dark, "mary");
    assertTrue(dark.makeEmailNotification().getBody().contains("content=\"dark\""));

    MessageInfo auto = new MessageInfo().body(body);
    MailPalette.wrapMessage(branding("auto"), auto, "mary");
    assertTrue(auto.makeEmailNotification().getBody().contains("@media (prefers-color-scheme: dark)"));
  }

  /**
   * The gate follows from what the markup emits: a body with a literal colour gets the light document, a body with a
   * palette role class gets the recipient's.
   */
  @Test
  public void theRecipientWrapGatesOnThePaletteRoleClasses() {
    // The same dark recipient gets light or dark depending only on whether the body uses a role
    // class.
    String unbound = MailPalette.wrapForRecipient(branding("dark"),
                                                  "<table style=\"color:#333\"></table>",
                                                  "mary");
    assertTrue(unbound, unbound.contains("content=\"light\"") && !unbound.contains("content=\"dark\""));

    String bound = MailPalette.wrapForRecipient(branding("dark"), "<td class=\"mail-text\"></td>", "mary");
    assertTrue(bound, bound.contains("content=\"dark\""));
  }

  /**
   * A body with literal colours under the shared header rendered without a palette is wrapped in light for a dark
   * recipient.
   *
   * @throws Exception
   */
  @Test
  public void aDarkRecipientGetsALiteralBodyUnderTheUnboundSharedHeaderInLight() throws Exception {
    // The header rendered without a palette writes no role class, so the whole body stays unbound
    // and goes out light.
    String body = NotificationHeaderTemplateTest.render(null) + "<table><tr><td style=\"color:#333\">Task assigned</td></tr></table>";

    String document = MailPalette.wrapForRecipient(branding("dark"), body, "mary");
    assertTrue(document, document.contains("content=\"light\"") && !document.contains("content=\"dark\""));
  }

  /**
   * Without both logos, an automatic mail shows a single version: the company name when there is no logo, the lone
   * image when there is only the light one.
   */
  @Test
  public void anAutomaticMailWithoutLogoKeepsTheCompanyNameVisibleOnADarkDevice() {
    Map<String, String> palette = new HashMap<>();
    palette.put("mode", "auto");
    palette.put("companyName", "ACME");

    String logo = MailPalette.logoHtml(palette, "https://mail.example");
    // With no logo at all, auto shows only the company name: a mail-logo-light block would be
    // hidden by the dark query and leave nothing shown.
    assertEquals("<span style=\"font-weight:bold;font-size:18px;\">ACME</span>", logo);
    assertFalse("the dark block hides every mail-logo-light block", logo.contains("mail-logo-light"));

    palette.put("logoPath", "/portal/rest/v1/platform/branding/logo?v=7");
    palette.put("logoIsSvg", "false");
    logo = MailPalette.logoHtml(palette, "https://mail.example");
    // A light logo alone is written without either class, so it stays visible on a dark device.
    assertFalse(logo, logo.contains("mail-logo-light") || logo.contains("mail-logo-dark"));

    // with both a light and a dark logo, both versions are written
    palette.put("darkLogoPath", "/portal/rest/v1/platform/branding/darkLogo?v=9");
    palette.put("darkLogoIsSvg", "false");
    logo = MailPalette.logoHtml(palette, "https://mail.example");
    // Only with both logos are the light and dark versions written side by side.
    assertTrue(logo, logo.contains("class=\"mail-logo-light\"") && logo.contains("class=\"mail-logo-dark\""));
  }

  /**
   * {@link MailPalette#wrapInMode(BrandingService, String, String)} is handed the mode and does not read the
   * recipient's mode again.
   */
  @Test
  public void aModeAlreadyReadWrapsWithoutReadingItAgain() {
    BrandingService dark = branding("dark");

    String document = MailPalette.wrapInMode(dark, "<table></table>", "dark");
    assertTrue(document, document.contains("content=\"dark\""));
    // The mode is passed in, so the recipient's mode is never read here.
    verify(dark, never()).getDisplayMode("mary");
  }

  /**
   * A branding service stub giving the recipient's mode and both palettes.
   *
   * @param mode Display mode
   * @return Built branding service stub
   */
  private BrandingService branding(String mode) {
    BrandingService brandingService = mock(BrandingService.class);
    when(brandingService.getDisplayMode("mary")).thenReturn(mode);
    // Lenient, since tests with a light or unbound body never read the palettes and strict
    // stubbing would fail them.
    lenient().when(brandingService.getMailPalette(false)).thenReturn(new HashMap<>(LIGHT));
    lenient().when(brandingService.getMailPalette(true)).thenReturn(new HashMap<>(DARK));
    return brandingService;
  }

}
