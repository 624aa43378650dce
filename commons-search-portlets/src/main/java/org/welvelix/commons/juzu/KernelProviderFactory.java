package org.welvelix.commons.juzu;

import javax.inject.Provider;

import juzu.inject.ProviderFactory;

import org.welvelix.container.ExoContainerContext;

/**
 * Hands the components of the current container to Juzu, for the types that an application binds
 * without an implementation.
 */
public class KernelProviderFactory implements ProviderFactory {

  @Override
  public <T> Provider<? extends T> getProvider(Class<T> implementationType) {
    // Looked up at each get(), so the container current at that moment supplies the instance, not
    // the one current at binding.
    return () -> ExoContainerContext.getCurrentContainer().getComponentInstanceOfType(implementationType);
  }
}
