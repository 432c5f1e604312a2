/*
 * A stateless, shared service task that tells the background service it is given to show the
 * SMS_USSD_PARSED reason notification, with null as the extra argument.
 */
package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.util.ServiceConnector;

final class UssdParsedNotifier implements ServiceConnector.ServiceTask {
	static final ServiceConnector.ServiceTask INSTANCE = new UssdParsedNotifier();

	private UssdParsedNotifier() {

	}

	@Override
	public void run(BackgroundService service) {
		service.showReasonNotification(ReasonType.SMS_USSD_PARSED, null);
	}
}
