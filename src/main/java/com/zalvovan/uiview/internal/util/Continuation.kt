package com.zalvovan.uiview.internal.util

import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch

/**
 * Hands a result to a waiting consumer by queueing it and releasing the latch.
 */

class Continuation<T>(queue: ArrayDeque<T>, countDown: CountDownLatch) {
    private val countDown: CountDownLatch
    private val queue: ArrayDeque<T>

    fun submit(data: T) {
        // The item is queued before the latch is released, so a consumer woken by await finds it
        // already present.
        queue.add(data)
        countDown.countDown()
    }

    init {
        this.queue = queue
        this.countDown = countDown
    }
}
