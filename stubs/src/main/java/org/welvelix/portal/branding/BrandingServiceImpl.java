package org.welvelix.portal.branding;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;

/**
 * Stand-in for the portal's branding service, which can't be had here. It reads everything from
 * its init params: {@code mode.<user>} the mode of a user, {@code mode.default} the mode of the
 * others, {@code light.<key>} and {@code dark.<key>} the palettes.
 */
public class BrandingServiceImpl implements BrandingService {

  private final Map<String, String> values = new HashMap<>();

  public BrandingServiceImpl(InitParams params) {
    for (ValueParam param : params.getValueParams()) {
      values.put(param.getName(), param.getValue());
    }
  }

  @Override
  public String getDisplayMode(String user) {
    return values.getOrDefault("mode." + user, values.getOrDefault("mode.default", "light"));
  }

  @Override
  public Map<String, String> getMailPalette(boolean dark) {
    String prefix = dark ? "dark." : "light.";
    Map<String, String> palette = new HashMap<>();
    values.forEach((name, value) -> {
      if (name.startsWith(prefix)) {
        palette.put(name.substring(prefix.length()), value);
      }
    });
    return palette;
  }
}
