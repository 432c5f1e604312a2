package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser3.util.TextCache;

/**
 * Posted back once the statistic task finishes.
 */
final class StatisticRefresher implements Runnable {

    private final StatisticActivityTask owner;

    StatisticRefresher(StatisticActivityTask owner) {
        this.owner = owner;
    }

    public final void run() {
        // Clears cached texts first, so the rebuilt content does not show values cached before the
        // task ran.
        TextCache.getInstance().clearAll();
        this.owner.activity.hideProgress();
        StatisticActivity.initContent(this.owner.activity);
    }
}
