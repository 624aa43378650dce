package org.welvelix.upload;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.welvelix.container.configuration.ConfigurationManager;
import org.welvelix.container.xml.InitParams;

/**
 * Gives the mime type of an uploaded file from its extension, by the table of extensions that the
 * properties file named by the {@code mimetype-path} init param holds.
 */
public class MimeTypeUploadPlugin {

  private final Properties mimeTypes = new Properties();

  public MimeTypeUploadPlugin(InitParams initParams, ConfigurationManager configurationManager) throws Exception {
    // The table is read once, at construction, and is not reloaded.
    try (InputStream input = configurationManager.getURL(initParams.getValueParam("mimetype-path").getValue()).openStream()) {
      mimeTypes.load(input);
    }
  }

  /**
   * @return the mime type of the extension of the file name, null when the table has none
   */
  public String getMimeType(String fileName) {
    // The last dot decides, so "a.tar.gz" looks up "gz". The key is lower-cased in the root
    // locale, so the table needs lower-case extensions. A name without a dot gives null.
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? null : mimeTypes.getProperty(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
  }
}
