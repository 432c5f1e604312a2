/*
 * A stateless service task that asks the background service it is given to show the
 * SMS_USSD_PARSED reason notification, passing null as the second argument. One shared instance is
 * enough because it holds no state.
 */
package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.util.ServiceConnector;

final class SmsParsedNotifier implements ServiceConnector.ServiceTask {
	static final ServiceConnector.ServiceTask INSTANCE = new SmsParsedNotifier();

	private SmsParsedNotifier() {

	}

	@Override
	public void run(BackgroundService service) {
		service.showReasonNotification(ReasonType.SMS_USSD_PARSED, null);
	}
}
