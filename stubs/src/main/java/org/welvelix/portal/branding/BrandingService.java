package org.welvelix.portal.branding;

import java.util.Map;

/**
 * Stand-in for the portal's branding service, which can't be had here: the display mode that a
 * user reads mails in, and the palettes of the mails.
 */
public interface BrandingService {

  /**
   * @return light, dark or auto
   */
  String getDisplayMode(String user);

  /**
   * @return the colours (surface, background, text, link, border), the logo (logoPath, logoIsSvg)
   *         and the companyName of the dark or the light mails
   */
  Map<String, String> getMailPalette(boolean dark);
}
