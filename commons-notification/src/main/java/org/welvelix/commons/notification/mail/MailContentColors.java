package org.welvelix.commons.notification.mail;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fits the colours that a content writes itself to the display mode of its mail. In light mode
 * nothing changes. In dark mode black and white text colours are dropped; in auto mode they stay and
 * the element also gets the text role, which the client's dark query repaints. Any other colour,
 * and everything in an element that paints its own background, is left as written.
 */
public final class MailContentColors {

  /**
   * Groups: 1 is the slash of a closing tag, 2 the element name, 3 the attributes, 4 the slash of
   * a self-closing tag. Group 3 is lazy, so in "<br/>" the slash goes to group 4.
   */
  private static final Pattern TAG        = Pattern.compile("<(/?)([a-zA-Z][\\w-]*)([^>]*?)(/?)>");

  private static final Pattern STYLE      = Pattern.compile("\\s*style=\"([^\"]*)\"");

  private static final Pattern CSS_CLASS  = Pattern.compile("\\sclass=\"([^\"]*)\"");

  /**
   * An element paints its own background through a bgcolor attribute or a style that names any
   * background property.
   */
  private static final Pattern BACKGROUND = Pattern.compile("(?i)\\bbgcolor=|style=\"[^\"]*background");

  /**
   * Used with matches(), so it must cover a whole declaration: "background-color: black" and
   * "color:#0000ff" are not caught.
   */
  private static final Pattern BLACK_OR_WHITE =
                                              Pattern.compile("(?i)\\s*color\\s*:\\s*(#000(000)?|#fff(fff)?|black|white"
                                                  + "|rgb\\(\\s*0\\s*,\\s*0\\s*,\\s*0\\s*\\)|rgb\\(\\s*255\\s*,\\s*255\\s*,\\s*255\\s*\\))\\s*");

  private MailContentColors() {
  }

  public static String apply(String html, String mode) {
    // A null mode counts as light. The mode is matched without case, so "DARK" selects dark.
    String fitted = mode == null ? "light" : mode.toLowerCase(Locale.ROOT);
    if (!fitted.equals("dark") && !fitted.equals("auto")) {
      return html;
    }
    StringBuilder out = new StringBuilder();
    // The open elements that paint their own background, each with the count of same-named
    // elements opened inside it.
    Deque<Object[]> painted = new ArrayDeque<>();
    boolean changed = false;
    int written = 0;
    Matcher tag = TAG.matcher(html);
    while (tag.find()) {
      String name = tag.group(2).toLowerCase(Locale.ROOT);
      boolean closing = !tag.group(1).isEmpty();
      Object[] top = painted.peek();
      // A tag named like the innermost painted element moves its nesting count. For example, <div
      // bgcolor><div></div></div> pushes 0, goes to 1 and back to 0, and the outer close drops it
      // to -1 and pops it.
      if (top != null && top[0].equals(name)) {
        int nested = (int) top[1] + (closing ? -1 : 1);
        if (nested < 0) {
          painted.pop();
        } else {
          top[1] = nested;
        }
      } else if (!closing && tag.group(4).isEmpty() && BACKGROUND.matcher(tag.group(3)).find()) {
        painted.push(new Object[] { name, 0 });
      } else if (!closing && painted.isEmpty()) {
        String fittedTag = fit(tag.group(), fitted.equals("dark"));
        if (!fittedTag.equals(tag.group())) {
          // Copies the untouched text since the last change, then the fitted tag.
          out.append(html, written, tag.start()).append(fittedTag);
          written = tag.end();
          changed = true;
        }
      }
    }
    // When no tag changed, the very same instance is returned.
    return changed ? out.append(html, written, html.length()).toString() : html;
  }

  private static String fit(String tag, boolean dark) {
    Matcher style = STYLE.matcher(tag);
    if (!style.find()) {
      return tag;
    }
    List<String> kept = new ArrayList<>();
    boolean blackOrWhite = false;
    // Blank pieces, such as the one after a trailing ";", are dropped.
    for (String declaration : style.group(1).split(";")) {
      if (BLACK_OR_WHITE.matcher(declaration).matches()) {
        blackOrWhite = true;
      } else if (!declaration.isBlank()) {
        kept.add(declaration.trim());
      }
    }
    if (!blackOrWhite) {
      return tag;
    }
    // Auto keeps the style whole and adds the role. The role joins an existing class value,
    // because a second class attribute on one element is ignored by HTML parsers.
    if (!dark) {
      Matcher cssClass = CSS_CLASS.matcher(tag);
      return cssClass.find() ? tag.substring(0, cssClass.end(1)) + " mail-text" + tag.substring(cssClass.end(1))
                             : tag.substring(0, style.end()) + " class=\"mail-text\"" + tag.substring(style.end());
    }
    // Kept declarations are rejoined with "; ". An emptied style is removed together with its
    // leading whitespace, so "color:#fff" leaves no attribute.
    String rest = kept.isEmpty() ? "" : " style=\"" + String.join("; ", kept) + "\"";
    return tag.substring(0, style.start()) + rest + tag.substring(style.end());
  }
}
