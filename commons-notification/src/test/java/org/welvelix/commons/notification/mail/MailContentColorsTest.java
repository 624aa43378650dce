package org.welvelix.commons.notification.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Contents write their own colors. In light mode the mail keeps exactly what the plugins wrote.
 * <p>
 * In dark mode black and white text colors are dropped; any other color keeps being written as-is.
 */
public class MailContentColorsTest {

  /**
   * Each element covers one case: black, white in rgb form, an other colour, a surface with its
   * own background, and a cell coloured by bgcolor.
   */
  private static final String CONTENT = "<p style=\"color: #000000; font-weight: bold\">black</p>"
      + "<p style=\"color:rgb(255, 255, 255)\">white</p>"
      + "<p style=\"color: #ff0000\">red</p>"
      + "<div style=\"background-color:#000;color:#fff\">white on black</div>"
      + "<div bgcolor=\"#ffffff\"><span style=\"color:black\">inside a white cell</span></div>";

  @Test
  public void lightChangesNothing() {
    // assertSame: light mode must return the very same string, not an equal copy.
    assertSame(CONTENT, MailContentColors.apply(CONTENT, "light"));
  }

  // in auto the colour stays and black or white text also gets the text role class; any other colour, a surface
  // that sets its own background, and a cell with its own bgcolor are left as written
  @Test
  public void automaticKeepsTheColourAndAddsTheTextRole() {
    // Dark text gains the mail-text class after its style, and the colour stays, so a client that
    // ignores the class still shows it.
    String html = MailContentColors.apply(CONTENT, "auto");

    assertEquals("<p style=\"color: #000000; font-weight: bold\" class=\"mail-text\">black</p>"
        + "<p style=\"color:rgb(255, 255, 255)\" class=\"mail-text\">white</p>"
        + "<p style=\"color: #ff0000\">red</p>"
        + "<div style=\"background-color:#000;color:#fff\">white on black</div>"
        + "<div bgcolor=\"#ffffff\"><span style=\"color:black\">inside a white cell</span></div>", html);
  }

  // an element with a class of its own gets the text role in that class: a second class attribute would be ignored
  @Test
  public void automaticAddsTheTextRoleToTheClassOfTheElement() {
    assertEquals("<p class=\"note mail-text\" style=\"color:#000\">black</p>",
                 MailContentColors.apply("<p class=\"note\" style=\"color:#000\">black</p>", "auto"));
  }

  // black and white text colours are dropped, leaving the rest of the style; an unknown colour (red) stays literal;
  // a surface that sets its own colour (background AND color) is left entirely; and a cell whose colour comes from
  // its own bgcolor is not touched
  @Test
  public void darkDropsTheBlackAndWhiteColours() {
    // Upper case "DARK" still selects dark mode, so the mode is matched without regard to case.
    String html = MailContentColors.apply(CONTENT, "DARK");

    // "<p>white</p>" shows that a style left empty is removed whole, not written as an empty
    // attribute.
    assertEquals("<p style=\"font-weight: bold\">black</p>"
        + "<p>white</p>"
        + "<p style=\"color: #ff0000\">red</p>"
        + "<div style=\"background-color:#000;color:#fff\">white on black</div>"
        + "<div bgcolor=\"#ffffff\"><span style=\"color:black\">inside a white cell</span></div>", html);
  }

  @Test
  public void aContentWithoutColourIsLeftAsWritten() {
    String html = "<p>plain <b>text</b></p>";
    // A content with no colour at all is returned as the same instance even in dark mode.
    assertSame(html, MailContentColors.apply(html, "dark"));
  }
}
