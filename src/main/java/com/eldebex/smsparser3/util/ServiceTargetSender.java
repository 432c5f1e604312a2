/*
 * Service task that carries a profile and its raw list of targets. When run with the
 * BackgroundService, it posts an empty message to a ProfileActionHandler built on the looper of
 * the service's handler thread. The work therefore happens on that thread rather than on the
 * caller's.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.services.BackgroundService;

import java.util.ArrayList;

public final class ServiceTargetSender implements ServiceConnector.ServiceTask
{
    private final ArrayList targets;
    private final Profile profile;

    public ServiceTargetSender(Profile profile, ArrayList targets)
    {
        this.profile = profile;
        this.targets = targets;
    }

    @Override
    public final void run(BackgroundService service)
    {
        Profile profile = this.profile;
        ArrayList targets = this.targets;
        new BackgroundService.ProfileActionHandler(service, service.handlerThread.getLooper(), profile, targets).sendEmptyMessage(0);
    }
}
