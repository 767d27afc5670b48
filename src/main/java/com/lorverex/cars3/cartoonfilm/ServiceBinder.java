/*
 * Lets a client bound in the same process reach the service object directly through getService,
 * typed as T.
 */
package com.lorverex.cars3.cartoonfilm;

import android.os.Binder;

/**
 * Binder that hands a bound client the service it was made from
 *
 * @param <T> the type the client sees the service as
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(final T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    } // getService()

} // class ServiceBinder
