/*
 * Runs queued tasks against a bound BackgroundService, binding on demand. enqueue adds a task to
 * the queue, then either drains the queue at once if the connection flag is set or starts a bind.
 * The connection callback sets the flag, takes the service from the local binder and drains
 * everything queued meanwhile. On disconnect the service is cleared and a rebind is started.
 * contextRef must hold a live context before the first enqueue; otherwise the bind throws, the
 * exception is only printed, and tasks stay queued.
 */
package com.eldebex.smsparser3.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.services.BackgroundService;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;

public class ServiceConnector {
	private Boolean connected = false;

	public WeakReference<Context> contextRef;

	private LinkedBlockingQueue<ServiceTask> pendingTasks;

	private BackgroundService service;
	private static volatile ServiceConnector instance = null;
	/**
	 * Connect and disconnect callbacks are the only places that change connected and service, so
	 * drainTasks sees a non-null service whenever the flag is true.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			connected = true;

			ServiceConnector.this.service = ((BackgroundService.LocalBinder) service).getService();

			drainTasks();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			connected = false;

			ServiceConnector.this.service = null;

			// Rebinding at once means tasks enqueued after a disconnect wait for the new
			// connection rather than being dropped.
			bindService();
		}
	};

	private ServiceConnector() {
	}

	/**
	 * Double-checked locking on the volatile field, so concurrent first callers still share one
	 * instance.
	 */
	public static ServiceConnector getInstance() {
		if (instance == null) {
			synchronized (ServiceConnector.class) {
				if (instance == null) {
					instance = new ServiceConnector();
				}
			}
		}

		return instance;
	}

	private void bindService() {
		if (!connected) {
			try {
				Context context = contextRef.get();
				context.bindService(new Intent(context, BackgroundService.class), connection, Context.BIND_AUTO_CREATE);
			} catch (Exception ex) {
				ThrowableExtension.printStackTrace(ex);
			}
		}
	}

	private void drainTasks() {
		// Called while unbound with tasks waiting, this binds instead of running them; the connect
		// callback drains them later.
		if ((!connected) && (pendingTasks != null) && (pendingTasks.size() > 0)) {
			bindService();
		} else if (pendingTasks != null) {
			while (pendingTasks.size() > 0) {
				ServiceTask task = pendingTasks.remove();

				if (task != null) {
					try {
						// Each task receives the bound service; a task that throws is printed and
						// the loop moves on to the next one.
						task.run(service);
					} catch (Exception ex) {
						ThrowableExtension.printStackTrace(ex);
					}
				}
			}
		}
	}

	/**
	 * Null tasks are ignored; the queue is created on the first real task.
	 */
	public final void enqueue(ServiceTask task) {
		if (task != null) {
			if (pendingTasks == null) {
				pendingTasks = new LinkedBlockingQueue<>();
			}

			pendingTasks.add(task);

			if (connected) {
				drainTasks();
			} else {
				bindService();
			}
		}
	}

	public interface ServiceTask {
		void run(BackgroundService service);
	}
}
