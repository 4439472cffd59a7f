package ru.privelor.app

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host's part, run by hand (README): Robolectric hosts MainActivity against the stand-in
 * server, the intro plays for five seconds, and the screen's texts are printed.
 *
 *     mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=ru.privelor.app.Launcher -Drobolectric.usePreinstrumentedJars=false -Daura.api.base=http://127.0.0.1:18731
 * Not a test: surefire leaves classes with this name alone.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val screen = AuraScreen.start()
        // Coroutine delays run on real time, animations on the app's clock: both move here.
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            screen.idle(50)
            Thread.sleep(10)
        }
        println("Aura on ${StandIn.base} shows:")
        screen.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
        screen.close()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
