// Stand-in for the platform's analytics entry point; no analytics server runs in this build, so it logs each record.
package io.meeds.analytics.utils;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

import io.meeds.analytics.model.StatisticData;

public class AnalyticsUtils {

  private static final Log LOG = ExoLogger.getLogger(AnalyticsUtils.class);

  private AnalyticsUtils() {
  }

  public static void addStatisticData(StatisticData statisticData) {
    LOG.info("Statistic: {}", statisticData);
  }
}
