/*
 * Checks that a later set overwrites an earlier one in the same context and that each context
 * keeps its own value; no request is begun, so each DAO call opens its own entity manager.
 */
package org.welvelix.settings.jpa;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.component.test.AbstractKernelTest;

public class JPASettingServiceImplTest extends AbstractKernelTest {

  public void testASettingKeepsItsLastValuePerContext() {
    SettingService settingService = getContainer().getComponentInstanceOfType(SettingService.class);
    assertNull(settingService.get(Context.GLOBAL, "theme"));

    settingService.set(Context.GLOBAL, "theme", "dark");
    settingService.set(Context.GLOBAL, "theme", "light");
    settingService.set(Context.USER, "theme", "auto");

    assertEquals("light", settingService.get(Context.GLOBAL, "theme"));
    assertEquals("auto", settingService.get(Context.USER, "theme"));
  }
}
