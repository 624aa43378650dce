package org.welvelix.commons.api.notification.stat;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the mails of the notifications that were sent.
 */
public class Statistics {

  /**
   * Atomic, so sends on concurrent threads are each counted exactly once.
   */
  private final AtomicLong sentMails = new AtomicLong();

  public void increaseSentMailCount() {
    sentMails.incrementAndGet();
  }

  public long getSentMailCount() {
    return sentMails.get();
  }
}
