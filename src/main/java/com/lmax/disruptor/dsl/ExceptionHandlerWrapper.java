package com.lmax.disruptor.dsl;

import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.FatalExceptionHandler;

/**
 * Allows for lazy specification of an exception handler
 *
 * @param <T> the element type
 */
public class ExceptionHandlerWrapper<T> implements ExceptionHandler<T>
{
    /**
     * Defaults to FatalExceptionHandler, so exceptions raised before switchTo is called still
     * reach a handler.
     */
    private ExceptionHandler<? super T> delegate = new FatalExceptionHandler();

    @Override
    public void handleEventException(final Throwable ex, final long sequence, final T event)
    {
        delegate.handleEventException(ex, sequence, event);
    }

    @Override
    public void handleOnStartException(final Throwable ex)
    {
        delegate.handleOnStartException(ex);
    }

    @Override
    public void handleOnShutdownException(final Throwable ex)
    {
        delegate.handleOnShutdownException(ex);
    }

    /**
     * Switch to a different exception handler
     *
     * @param delegate the new exception handler
     */
    public void switchTo(final ExceptionHandler<? super T> delegate)
    {
        // Passing null here makes every later handler call throw NullPointerException.
        this.delegate = delegate;
    }
}
