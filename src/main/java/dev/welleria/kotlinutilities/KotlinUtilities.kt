/*
 * Runs blocks on a shared pool of daemon threads and reports their outcome through
 * CompletableFutures, and adapts iterators and arrays to streams. Each async helper creates a
 * future, hands a Runnable to EXECUTOR and completes that future from the worker thread,
 * exceptionally if block throws. The repeating helpers stop when the worker is interrupted or the
 * future is done. The polling helpers check every 50 ms. The blocking variants poll on the
 * caller's thread instead.
 */
@file:JvmName("KotlinUtilities")

package dev.welleria.kotlinutilities

import java.time.Duration
import java.util.Arrays
import java.util.Spliterators
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.stream.Stream
import java.util.stream.StreamSupport

/**
 * Daemon threads keep pending tasks from holding the JVM open. The handler prints anything that
 * escapes a task. PublishedApi lets the public inline functions below reference this internal
 * pool.
 */
@PublishedApi
internal val EXECUTOR: Executor = Executors.newCachedThreadPool { Thread(it).apply { uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> e.printStackTrace() } ; isDaemon = true } }

/**
 * The size is unknown and no characteristics are given (0), so the stream is sequential and cannot
 * be split by size.
 */
fun <T>Iterator<T>.stream() : Stream<T> = StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, 0), false)

/**
 * Arrays.spliterator knows the exact size, so the parallel stream can split the array evenly.
 */
fun <T>Array<T>.parallelStream() : Stream<T> = StreamSupport.stream(Arrays.spliterator(this), true)

/**
 * The spliterator comes from the Iterable view, so the stream is sequential.
 */
fun <T>Array<T>.stream() : Stream<T> = StreamSupport.stream(asIterable().spliterator(), false)

fun Thread.isNotInterrupted() = !isInterrupted

/**
 * The loop ends on interrupt or once the returned future is done (cancelled, say); interrupting
 * during sleep throws, so the future then completes exceptionally rather than with Unit.
 */
inline fun setInterval(interval: Duration, crossinline block: () -> Unit): CompletableFuture<Unit> {
  // A zero delay makes block run at once. Thread.sleep(0) returns immediately unless the thread is
  // already interrupted.
  val initialDelay: Duration = Duration.ZERO
  return CompletableFuture<Unit>().apply { EXECUTOR.execute(object: Runnable{
    override fun run() {
      try {
        Thread.sleep(initialDelay.toMillis())
        while (Thread.currentThread().isNotInterrupted() && !isDone) {
          block()
          Thread.sleep(interval.toMillis())
        }
        complete(Unit)
      }
      catch(t: Throwable) {
        completeExceptionally(t)
      }
    }
  }) }
}

/**
 * The interval counts from the end of block, not its start. With initialDelay 1s, interval 200ms
 * and a 50ms block, runs begin near 1s, 1.25s and 1.5s.
 */
inline fun setInterval(interval: Duration, initialDelay: Duration, crossinline block: () -> Unit): CompletableFuture<Unit> = CompletableFuture<Unit>().apply { EXECUTOR.execute(object : Runnable  {
    override fun run() {
      try {
        Thread.sleep(initialDelay.toMillis())
        while (Thread.currentThread().isNotInterrupted() && !isDone) {
          block()
          Thread.sleep(interval.toMillis())
        }
        complete(Unit)
      }
      catch(t: Throwable) {
        completeExceptionally(t)
      }
    }
}) }

/**
 * Block runs once after the timeout. Nothing checks isDone here, so cancelling the future does not
 * stop block from running.
 */
inline fun setTimeout(timeout: Duration, crossinline block: () -> Unit): CompletableFuture<Unit> = CompletableFuture<Unit>().apply { EXECUTOR.execute(object : Runnable {
    override fun run() {
      try {
        Thread.sleep(timeout.toMillis())
        block()
        complete(Unit)
      }
      catch(t: Throwable) {
        completeExceptionally(t)
      }
    }
}) }

/**
 * Block runs on the caller's thread. If times is 0 or negative, the range 1..times is empty and
 * block never runs.
 */
inline fun run(times: Int, block: () -> Unit) {
  for(_times in 1..times) block()
}

/**
 * The same count rule applies. An exception in any run skips the runs after it.
 */
inline fun runAsync(times: Int, crossinline block: () -> Unit): CompletableFuture<Unit> = CompletableFuture<Unit>().apply { EXECUTOR.execute(object: Runnable {
    override fun run() {
      try {
        for(_times in 1..times) block()
        complete(Unit)
      }
      catch(t: Throwable) {
        completeExceptionally(t)
      }
    }
}) }

/**
 * The returned future is separate from the worker's own future; a true result completes it, and
 * an exception from block completes it exceptionally.
 */
inline fun await(crossinline block: () -> Boolean): CompletableFuture<Unit> {
  val future: CompletableFuture<Unit> = CompletableFuture()
  val interval: Duration = Duration.ofMillis(50)
  val initialDelay: Duration = Duration.ZERO
  CompletableFuture<Unit>().apply { EXECUTOR.execute(object : Runnable {
      override fun run() {
        try {
          Thread.sleep(initialDelay.toMillis())
          while (Thread.currentThread().isNotInterrupted()) {
            // interrupting the worker ends the polling loop
            if(block()) { future.complete(Unit); Thread.currentThread().interrupt()}
            // After a true result the interrupt flag makes this sleep throw at once. The catch
            // then calls completeExceptionally on an already completed future, so the true result
            // stays.
            Thread.sleep(interval.toMillis())
          }
          complete(Unit)
        }
        catch(t: Throwable) {
          future.completeExceptionally(t)
        }
      }
  }) }
  return future
}

inline fun awaitBlocking(block: () -> Boolean) {
  // Polls on the caller's thread and never returns while block keeps returning false.
  while(!block()) Thread.sleep(50)
}

inline fun <T>awaitNotNull(crossinline block: () -> T?): CompletableFuture<T> {
  val future: CompletableFuture<T> = CompletableFuture()
  val interval: Duration = Duration.ofMillis(50)
  val initialDelay: Duration = Duration.ZERO
  CompletableFuture<Unit>().apply { EXECUTOR.execute(object : Runnable {
      override fun run() {
        try {
          Thread.sleep(initialDelay.toMillis())
          while (Thread.currentThread().isNotInterrupted()) {
            // A null result keeps polling. The first non-null value completes the future and ends
            // the loop the same way as in await.
            block()?.let{ future.complete(it); Thread.currentThread().interrupt()}
            Thread.sleep(interval.toMillis())
          }
          complete(Unit)
        }
        catch(t: Throwable) {
          future.completeExceptionally(t)
        }
      }
  }) }
  return future
}

inline fun <T>awaitNotNullBlocking(block: () -> T?): T {
  // Returns the first non-null value. Each null costs a 50 ms sleep on the caller's thread.
  while(true) { block()?.let { return it }; Thread.sleep(50) }
}

/**
 * Block runs once on the pool, and its result, null included, completes the future.
 */
inline fun <T> async(crossinline block: () -> T): CompletableFuture<T> = CompletableFuture<T>().apply { EXECUTOR.execute(object: Runnable {
    override fun run() {
      try {
        complete(block()) }
      catch(t: Throwable) {
        completeExceptionally(t)
      }
    }
}) }
