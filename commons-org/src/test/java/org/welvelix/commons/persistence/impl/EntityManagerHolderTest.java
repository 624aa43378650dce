package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceException;

import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.jpa.CommonsDAOJPAImplTest;
import org.welvelix.settings.jpa.entity.ContextEntity;
import org.junit.Test;
import org.junit.jupiter.api.Assertions;

/**
 * Tests around {@link EntityManagerHolder}: the persistence exceptions thrown by the JPA provider must reach the
 * caller unmodified, and a failed call must not leak the entity manager it opened.
 */
public class EntityManagerHolderTest extends CommonsDAOJPAImplTest {

  @Test
  public void testFindWithANullIdThrowsIllegalArgumentException() {
    // A null identifier is rejected
    Assertions.assertThrows(IllegalArgumentException.class, () -> settingContextDAO.find(null));
  }

  @Test
  public void testPersistOfADetachedEntityThrowsPersistenceException() {
    // Creating the entity inside the current request leaves it managed by that request's
    // EntityManager.
    ContextEntity context = settingContextDAO.create(newContext());

    // A new request drops the request-scope EntityManager: persisting the now-detached entity must fail
    // with the raw PersistenceException.
    restartRequest();
    Assertions.assertThrows(PersistenceException.class, () -> settingContextDAO.create(context));
    // Starts a fresh request so the failed persist does not leave its EntityManager state to the
    // next test.
    restartRequest();
  }

  @Test
  public void testRefreshOfARemovedRowThrowsEntityNotFoundException() {
    ContextEntity context = settingContextDAO.create(newContext());
    // The same EntityManager that manages context, so the bulk delete bypasses its persistence
    // context and the instance stays managed.
    EntityManager entityManager = EntityManagerHolder.get();

    // Delete the row behind the back of the persistence context
    entityManager.getTransaction().begin();
    entityManager.createQuery("DELETE FROM SettingsContextEntity c WHERE c.id = :id")
                 .setParameter("id", context.getId())
                 .executeUpdate();
    entityManager.getTransaction().commit();

    // Refreshing the same still-managed instance then fails with the provider exception
    Assertions.assertThrows(EntityNotFoundException.class, () -> entityManager.refresh(context));
    // The EntityManager now holds a stale entity and a failed refresh, so a new request replaces
    // it.
    restartRequest();
  }

  @Test
  public void testFailedCallOutsideARequestClosesTheEntityManagerItOpened() {
    // Ends the request first so no request-scope EntityManager exists and the call must open its
    // own.
    end();
    try {
      Assertions.assertThrows(IllegalArgumentException.class, () -> settingContextDAO.find(null));

      // The EntityManager created just for this call must not leak
      assertNull(getService(EntityManagerService.class).getEntityManager());
    } finally {
      // Restores the request that the base test class expects to be open.
      begin();
    }
  }

  private ContextEntity newContext() {
    return new ContextEntity().setType(Context.USER.getName()).setName("EntityManagerHolderTest");
  }

  private void restartRequest() {
    end();
    begin();
  }

}
