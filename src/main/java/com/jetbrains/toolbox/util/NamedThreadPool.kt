package com.jetbrains.toolbox.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Daemon threads named "[name] N", at most [maxThreads], each ending after [keepAliveSeconds] idle. */
fun namedThreadPool(name: String, maxThreads: Int, keepAliveSeconds: Long): ExecutorService {
  // Numbering starts at 1 and never reuses a number within one pool.
  val count = AtomicInteger()
  // With no core threads and a SynchronousQueue, every task goes straight to a thread. While
  // maxThreads are busy, a new task is rejected with RejectedExecutionException.
  return ThreadPoolExecutor(0, maxThreads, keepAliveSeconds, TimeUnit.SECONDS, SynchronousQueue()) { task ->
    Thread(task, "$name ${count.incrementAndGet()}").apply { isDaemon = true }
  }
}
