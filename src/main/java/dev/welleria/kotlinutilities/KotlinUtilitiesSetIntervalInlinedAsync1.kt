package dev.welleria.kotlinutilities

import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * Runs block repeatedly until interrupted or future is done (cancelled, say); an interrupt
 * during a sleep throws, so future then completes exceptionally.
 */
class KotlinUtilitiesSetIntervalInlinedAsync1(
	private val future: CompletableFuture<Unit>,
	private val initialDelay: Duration,
	private val block: () -> Unit,
	private val interval: Duration
) : Runnable {
	override fun run() {
		try {
	        Thread.sleep(initialDelay.toMillis())
	        while (Thread.currentThread().isNotInterrupted() && !future.isDone) {
	          block()
	          Thread.sleep(interval.toMillis())
	        }
	        future.complete(Unit)
		}
		catch(t: Throwable) {
			future.completeExceptionally(t)
		}
	}
}
