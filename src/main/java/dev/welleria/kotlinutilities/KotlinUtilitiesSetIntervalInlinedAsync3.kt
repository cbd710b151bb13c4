package dev.welleria.kotlinutilities

import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * Runs block repeatedly until interrupted or thisApply is done (cancelled, say); an interrupt
 * during a sleep throws, so thisApply then completes exceptionally, not with Unit.
 */
class KotlinUtilitiesSetIntervalInlinedAsync3(
	private val thisApply: CompletableFuture<Unit>,
	private val initialDelay: Duration,
	private val block: () -> Unit,
	private val interval: Duration
) : Runnable {
	override fun run() {
		try {
	        Thread.sleep(initialDelay.toMillis())
	        // Unless thisApply is done, the loop exits normally only if the interrupt lands while
	        // block runs and block itself does not throw.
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
