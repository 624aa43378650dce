/*
 * A test upload plugin that pauses each mime type lookup: it counts down one latch on entry, then
 * waits up to thirty seconds on a second latch before returning null, letting a test hold an
 * upload mid-lookup. The parent is built from a mocked configuration manager that resolves the
 * mimetype path to an empty temporary file.
 */
package org.welvelix.upload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.welvelix.container.configuration.ConfigurationManager;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.mockito.Mockito;

/** Signals when a mime type lookup starts, then blocks it until the test releases it. */
public class BlockingMimeTypePlugin extends MimeTypeUploadPlugin {

  private final CountDownLatch inWindow;

  private final CountDownLatch release;

  public BlockingMimeTypePlugin(CountDownLatch inWindow, CountDownLatch release) throws Exception {
    super(params(), configurationManager());
    this.inWindow = inWindow;
    this.release = release;
  }

  @Override
  public String getMimeType(String fileName) {
    // Counted down before waiting, so the test learns the lookup has started while this thread is
    // still blocked.
    inWindow.countDown();
    try {
      // await returns false on timeout; throwing then stops a forgotten release from hanging the
      // test.
      if (!release.await(30, TimeUnit.SECONDS)) {
        throw new IllegalStateException("The test never released the upload");
      }
      return null;
    } catch (InterruptedException e) {
      // Restores the interrupt flag that await cleared before wrapping the exception.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  private static InitParams params() {
    InitParams params = new InitParams();
    ValueParam path = new ValueParam();
    path.setName("mimetype-path");
    path.setValue("mimetypes.properties");
    params.addParameter(path);
    return params;
  }

  private static ConfigurationManager configurationManager() throws Exception {
    File table = createEmptyTable();
    ConfigurationManager configurationManager = Mockito.mock(ConfigurationManager.class);
    // Only this exact path is stubbed, so it must match the value set in params().
    Mockito.when(configurationManager.getURL("mimetypes.properties")).thenReturn(table.toURI().toURL());
    return configurationManager;
  }

  private static File createEmptyTable() throws IOException {
    File table = Files.createTempFile("mimetypes", ".properties").toFile();
    table.deleteOnExit();
    return table;
  }
}
