/*
 * Checks ExceptionHandlerWrapper in two phases. Before switchTo, an event exception comes back out
 * as a thrown RuntimeException whose cause is the original exception. After switchTo, event, start
 * and shutdown exceptions each reach the new handler and are not thrown.
 */
package com.lmax.disruptor.dsl

import com.lmax.disruptor.ExceptionHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ExceptionHandlerWrapperTest {
    @Test
    fun delegatesToFatalHandlerUntilSwitched() {
        val wrapper = ExceptionHandlerWrapper<String>()
        val boom = IllegalStateException("boom")
        // FatalExceptionHandler rethrows, wrapped.
        assertEquals(boom, assertThrows(RuntimeException::class.java) { wrapper.handleEventException(boom, 7, "e") }.cause)

        val seen = mutableListOf<String>()
        wrapper.switchTo(object : ExceptionHandler<Any> {
            override fun handleEventException(ex: Throwable, sequence: Long, event: Any?) { seen += "event $sequence $event ${ex.message}" }
            override fun handleOnStartException(ex: Throwable) { seen += "start ${ex.message}" }
            override fun handleOnShutdownException(ex: Throwable) { seen += "shutdown ${ex.message}" }
        })
        wrapper.handleEventException(boom, 7, "e")
        wrapper.handleOnStartException(boom)
        wrapper.handleOnShutdownException(boom)
        // The list checks both the order and the content of the calls. It shows that each callback
        // got the same exception, and that the event handler got sequence 7 and event "e"
        // unchanged.
        assertEquals(listOf("event 7 e boom", "start boom", "shutdown boom"), seen)
    }
}
