/*
 * Service task that, once given the running BackgroundService, posts an empty message to a new
 * ParsedProfileHandler on the service's handler thread. The ParserHistory is therefore processed
 * on that thread, not on the caller's.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.services.BackgroundService;

final class ServiceMessageSender implements ServiceConnector.ServiceTask
{
    private final ParserHistory schedule;

    ServiceMessageSender(ParserHistory schedule)
    {
        this.schedule = schedule;
    }

    @Override
    public final void run(BackgroundService service)
    {
        ParserHistory schedule = this.schedule;
        new BackgroundService.ParsedProfileHandler(service, service.handlerThread.getLooper(), schedule).sendEmptyMessage(0);
    }
}
