package org.welvelix.commons.notification;

import org.welvelix.commons.api.notification.stat.Statistics;

/**
 * Holds the statistics of the notifications.
 */
public class NotificationContextFactory {

  /**
   * One counter per factory, created with it and never replaced.
   */
  private final Statistics statistics = new Statistics();

  public Statistics getStatistics() {
    return statistics;
  }
}
