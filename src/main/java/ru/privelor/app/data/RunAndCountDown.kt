package ru.privelor.app.data

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Выполняет [block], записывает его результат в [result] и затем отпускает [done].
 */
fun runAndCountDown(result: AtomicBoolean, block: () -> Boolean, done: CountDownLatch) {
    // The result is set before countDown, so a released waiter sees it. If block throws, done is
    // never released.
    result.set(block())
    done.countDown()
}
