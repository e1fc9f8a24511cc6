/*
 * The service is held only through a weak reference, so serviceRef.get() returns null once nothing
 * else keeps the service alive.
 */
package id.pritafen.koreansongoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; clients reach the service through serviceRef. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) { serviceRef = new WeakReference<>(service); }
}
