/*
 * Tests the stream, interval, timeout, repeat, polling and async helpers. Most tests read outcomes
 * from returned futures through result(), which waits at most five seconds, so a future that never
 * completes fails the test rather than hanging it. Interval loops are ended by having the block
 * interrupt its own thread, and the future then fails with InterruptedException as its cause. A
 * block that throws must fail the future with that same exception instance as the cause.
 */
package dev.welleria.kotlinutilities

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.*

class KotlinUtilitiesTest {
  // 10 ms period and delay used throughout, short enough that loops run many times during the 100
  // ms sleeps below.
  private val tick = Duration.ofMillis(10)
  // Runnable constructors shared by two tests, each called with a future, Duration.ZERO, a block
  // and tick, and then handed to EXECUTOR by the test itself.
  private val intervalRunnables = listOf<(CompletableFuture<Unit>, Duration, () -> Unit, Duration) -> Runnable>(
    ::KotlinUtilitiesSetIntervalInlinedAsync1, ::KotlinUtilitiesSetIntervalInlinedAsync3,
    ::KotlinUtilitiesSetIntervalInlinedAsync4)

  // The timeout makes a future that never completes throw TimeoutException instead of blocking the
  // suite.
  private fun <T> Future<T>.result(): T = get(5, SECONDS)

  // assertSame compares identity, so the exact thrown instance must reach the cause, not a wrapped
  // or copied one.
  private fun assertFailsWithCause(cause: Throwable, future: Future<*>) =
    assertSame(cause, assertFailsWith<ExecutionException> { future.result() }.cause)

  @Test
  fun streams() {
    // The stream from an iterator is sequential and keeps the iterator's order.
    val fromIterator = listOf(3, 1, 2).iterator().stream()
    assertFalse(fromIterator.isParallel)
    assertEquals(listOf(3, 1, 2), fromIterator.toList())
    assertFalse(arrayOf(1, 2).stream().isParallel)
    val parallel = Array(100) { it + 1 }.parallelStream()
    assertTrue(parallel.isParallel)
    // Summing 1..100 gives 5050.
    assertEquals(5050, parallel.mapToInt { it }.sum())
  }

  @Test
  fun setIntervalRunsUntilBlockInterruptsItsThread() {
    val initialDelay = Duration.ofMillis(200)
    // Covers both setInterval overloads, without and with an initial delay.
    for (delayed in listOf(false, true)) {
      val runs = AtomicInteger()
      val firstRun = AtomicLong()
      // compareAndSet from 0 records only the first run's time, and the third run interrupts its
      // own thread to end the loop.
      val block = {
        firstRun.compareAndSet(0, System.nanoTime())
        if (runs.incrementAndGet() == 3) Thread.currentThread().interrupt()
      }
      val start = System.nanoTime()
      val future = if (delayed) setInterval(tick, initialDelay) { block() } else setInterval(tick) { block() }
      assertIs<InterruptedException>(assertFailsWith<ExecutionException> { future.result() }.cause)
      assertEquals(3, runs.get())
      // With a 200 ms initial delay, the first run must start at least that long after the call.
      if (delayed) assertTrue(firstRun.get() - start >= initialDelay.toNanos())
    }
  }

  @Test
  fun cancellingTheFutureStopsAnInterval() {
    // Each entry takes a block and returns a running future: both setInterval overloads, plus each
    // intervalRunnables constructor submitted with a fresh future.
    val starts = listOf<(() -> Unit) -> CompletableFuture<Unit>>(
      { block -> setInterval(tick) { block() } }, { block -> setInterval(tick, tick) { block() } }) +
      intervalRunnables.map { make ->
        { block: () -> Unit -> CompletableFuture<Unit>().also { EXECUTOR.execute(make(it, Duration.ZERO, block, tick)) } }
      }
    for (start in starts) {
      val runs = AtomicInteger()
      val future = start { runs.incrementAndGet() }
      // Waits for a first run so cancel hits a loop that is already going.
      awaitBlocking { runs.get() > 0 }
      future.cancel(false)
      // The first sleep lets any run in progress finish; the count must then stay fixed for
      // another 100 ms, about ten ticks.
      Thread.sleep(100)
      val stopped = runs.get()
      Thread.sleep(100)
      assertEquals(stopped, runs.get())
    }
  }

  @Test
  fun setTimeoutRunsBlockOnce() {
    val runs = AtomicInteger()
    assertEquals(Unit, setTimeout(tick) { runs.incrementAndGet() }.result())
    assertEquals(1, runs.get())
  }

  @Test
  fun runAndRunAsyncRunBlockTimesTimes() {
    // 0 and -1 check that a count below one runs the block zero times, hence maxOf(times, 0).
    for (times in listOf(3, 0, -1)) {
      var runs = 0
      run(times) { runs++ }
      assertEquals(maxOf(times, 0), runs)
      val asyncRuns = AtomicInteger()
      runAsync(times) { asyncRuns.incrementAndGet() }.result()
      assertEquals(maxOf(times, 0), asyncRuns.get())
    }
  }

  @Test
  fun awaitFinishesOnceConditionHolds() {
    val polls = AtomicInteger()
    // Returns after the third poll, the first one that makes the condition true; the counter is
    // reset before the blocking variant.
    await { polls.incrementAndGet() == 3 }.result()
    assertEquals(3, polls.get())
    polls.set(0)
    awaitBlocking { polls.incrementAndGet() == 3 }
    assertEquals(3, polls.get())
  }

  @Test
  fun awaitNotNullGivesFirstNonNullValue() {
    val calls = AtomicInteger()
    // takeIf yields null for calls 1 and 2, so the first non-null value is 3.
    assertEquals(3, awaitNotNull { calls.incrementAndGet().takeIf { it >= 3 } }.result())
    calls.set(0)
    assertEquals(3, awaitNotNullBlocking { calls.incrementAndGet().takeIf { it >= 3 } })
  }

  @Test
  fun asyncComputesOnDaemonPoolThread() {
    val thread = async { Thread.currentThread() }.result()
    assertNotSame(Thread.currentThread(), thread)
    assertTrue(thread.isDaemon)
  }

  @Test
  fun throwFromBlockCompletesFutureExceptionally() {
    val boom = IllegalStateException("boom")
    assertFailsWithCause(boom, setInterval(tick) { throw boom })
    assertFailsWithCause(boom, setInterval(tick, tick) { throw boom })
    assertFailsWithCause(boom, setTimeout(tick) { throw boom })
    assertFailsWithCause(boom, runAsync(2) { throw boom })
    assertFailsWithCause(boom, async { throw boom })
    assertFailsWithCause(boom, await { throw boom })
    assertFailsWithCause(boom, awaitNotNull<Int> { throw boom })
  }

  @Test
  fun asyncRunnablesCompleteHandedInFuture() {
    val boom = IllegalStateException("boom")
    // Each constructor takes a future and a block; run() is called directly, so the future is
    // already complete with the block's value or its exception when it is read.
    val classes = listOf<(CompletableFuture<Any?>, () -> Any?) -> Runnable>(
      ::KotlinUtilitiesAsyncInlinedApplyLambda1, ::KotlinUtilitiesAsyncInlinedApplyLambda2,
      ::KotlinUtilitiesAsyncInlinedApplyLambda3, ::KotlinUtilitiesAsyncInlinedApplyLambda4,
      ::KotlinUtilitiesAsyncInlinedApplyLambda5, ::KotlinUtilitiesAsyncInlinedApplyLambda6)
    for (make in classes) {
      val done = CompletableFuture<Any?>()
      make(done) { "value" }.run()
      assertEquals("value", done.result())
      val failed = CompletableFuture<Any?>()
      make(failed) { throw boom }.run()
      assertFailsWithCause(boom, failed)
    }
  }

  @Test
  fun intervalRunnablesRunUntilInterrupted() {
    for (make in intervalRunnables) {
      val runs = AtomicInteger()
      val future = CompletableFuture<Unit>()
      EXECUTOR.execute(make(future, Duration.ZERO, { if (runs.incrementAndGet() == 3) Thread.currentThread().interrupt() }, tick))
      assertIs<InterruptedException>(assertFailsWith<ExecutionException> { future.result() }.cause)
      assertEquals(3, runs.get())
    }
  }
}
