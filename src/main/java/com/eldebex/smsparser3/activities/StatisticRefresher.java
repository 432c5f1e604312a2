package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser3.util.TextCache;

/**
 * Posted back once the statistic task finishes.
 */
final class StatisticRefresher implements Runnable {

    private final StatisticActivity owner;

    StatisticRefresher(StatisticActivity owner) {
        this.owner = owner;
    }

    public final void run() {
        // Clears cached texts first, so the screens shown next do not show values cached before the
        // task ran.
        TextCache.getInstance().clearAll();
        this.owner.hideProgress();
        this.owner.editorListener.onCancelled();
    }
}
