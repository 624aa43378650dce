/*
 * Checks a task round trip inside requests: create gives an id, and in a new request the task is
 * found by that id, then deleted.
 */
package org.welvelix.commons.persistence.impl;

import org.welvelix.component.test.AbstractKernelTest;
import org.welvelix.container.component.RequestLifeCycle;

public class TaskServiceTest extends AbstractKernelTest {

  public void testCreateFindAndDeleteATask() {
    TaskService taskService = getContainer().getComponentInstanceOfType(TaskService.class);
    Task task = new Task();
    task.setName("write the report");

    RequestLifeCycle.begin(getContainer());
    try {
      Long id = taskService.create(task).getId();
      assertNotNull(id);
      // The aspect ended the transaction it began, and another request finds the row: committed.
      assertFalse(EntityManagerHolder.get().getTransaction().isActive());
      // Ending the request closes its entity manager, so the find below reads through a fresh one
      // rather than the cached instance.
      RequestLifeCycle.end();
      RequestLifeCycle.begin(getContainer());
      Task found = taskService.find(id);
      assertEquals("write the report", found.getName());

      taskService.delete(found);
      assertNull(taskService.find(id));
    } finally {
      RequestLifeCycle.end();
    }
  }
}
