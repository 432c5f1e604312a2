/*
 * ServiceNotifier is a service task that keeps a profile. Once the background service is handed
 * in, it posts an empty message 0 to a new profile alarm handler built for that profile.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.services.BackgroundService;

final class ServiceNotifier implements ServiceConnector.ServiceTask {
    private final Profile profile;

    ServiceNotifier(Profile profile) {
        this.profile = profile;
    }

    @Override
    public final void run(BackgroundService backgroundService) {
        Profile profile = this.profile;
        // Runs the service's handler for this profile on its handler thread
        new BackgroundService.ProfileAlarmHandler(backgroundService, backgroundService.handlerThread.getLooper(), profile).sendEmptyMessage(0);
    }
}
