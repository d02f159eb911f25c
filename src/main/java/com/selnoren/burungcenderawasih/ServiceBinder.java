package com.selnoren.burungcenderawasih;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a local service returns from onBind: a weak reference to the service itself. */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
