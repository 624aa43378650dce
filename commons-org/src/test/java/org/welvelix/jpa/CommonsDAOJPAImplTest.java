/*
 * Serves both as the base of kernel tests, whose container is built from
 * conf/test-configuration.xml, and as a Spring configuration. As the configuration, it exposes the
 * kernel's EntityManagerFactory and a JpaTransactionManager on that factory, so the scanned
 * repositories and the kernel services write through one factory. setUp opens a request and
 * tearDown closes it, and subclasses call begin and end to open their own.
 */
package org.welvelix.jpa;

import jakarta.persistence.EntityManagerFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.component.test.AbstractKernelTest;
import org.welvelix.component.test.ConfigurationUnit;
import org.welvelix.component.test.ConfiguredBy;
import org.welvelix.component.test.ContainerScope;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.settings.jpa.dao.SettingContextDAO;

/**
 * The base of the persistence tests: a kernel test whose JUnit 3 and 4 tests each run in a
 * request, and the Spring configuration of the repositories of {@code io.melbetro.spring.module} on
 * the kernel's entity manager factory.
 */
@ConfiguredBy({ @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/test-configuration.xml") })
@Configuration(proxyBeanMethods = false)
@EnableJpaRepositories("io.melbetro.spring.module")
public class CommonsDAOJPAImplTest extends AbstractKernelTest {

  protected SettingContextDAO settingContextDAO;

  // Gives Spring the factory the kernel service already owns instead of making a second one, so
  // repository and kernel writes share one factory.
  @Bean
  public EntityManagerFactory entityManagerFactory() {
    return getService(EntityManagerService.class).getEntityManagerFactory();
  }

  @Bean
  public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
    return new JpaTransactionManager(entityManagerFactory);
  }

  @Override
  protected void setUp() {
    settingContextDAO = getService(SettingContextDAO.class);
    // The request begun here stays open for the whole test body until tearDown ends it.
    begin();
  }

  @Override
  protected void tearDown() {
    end();
  }

  protected void begin() {
    RequestLifeCycle.begin(getContainer());
  }

  protected void end() {
    RequestLifeCycle.end();
  }

  // Returns whatever component the container has for the type.
  protected <T> T getService(Class<T> type) {
    return getContainer().getComponentInstanceOfType(type);
  }
}
