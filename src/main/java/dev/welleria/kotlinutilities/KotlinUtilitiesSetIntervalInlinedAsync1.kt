package dev.welleria.kotlinutilities

import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * Runs block repeatedly until interrupted or thisApply is done (cancelled, say); an interrupt
 * during a sleep throws, so thisApply then completes exceptionally.
 */
class KotlinUtilitiesSetIntervalInlinedAsync1(
	private val thisApply: CompletableFuture<Unit>,
	private val initialDelay: Duration,
	private val block: () -> Unit,
	private val interval: Duration
) : Runnable {
	override fun run() {
		try {
	        Thread.sleep(initialDelay.toMillis())
	        while (Thread.currentThread().isNotInterrupted() && !thisApply.isDone) {
	          block()
	          Thread.sleep(interval.toMillis())
	        }
	        thisApply.complete(Unit)
		}
		catch(t: Throwable) {
			thisApply.completeExceptionally(t)
		}
	}
}
