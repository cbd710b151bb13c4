package dev.welleria.kotlinutilities

import java.util.concurrent.CompletableFuture

/**
 * Completes future with the result of block, or exceptionally if block throws.
 */
class KotlinUtilitiesAsyncInlinedApplyLambda6(
	private val future: CompletableFuture<Any?>,
	private val block: () -> Any?
) : Runnable {
	override fun run() {
		try {
			future.complete(block())
		}
		catch(t: Throwable) {
			future.completeExceptionally(t)
		}
	}
}
