package dev.welleria.kotlinutilities

import java.util.concurrent.CompletableFuture

/**
 * Completes thisApply with the result of block, or exceptionally if block throws.
 */
class KotlinUtilitiesAsyncInlinedApplyLambda1(
	private val thisApply: CompletableFuture<Any?>,
	private val block: () -> Any?
) : Runnable {
	override fun run() {
		try {
			thisApply.complete(block())
		}
		catch(t: Throwable) {
			thisApply.completeExceptionally(t)
		}
	}
}
