/*
 * Reads uptime and used heap from the JVM's management beans on each access.
 */
package com.jetbrains.toolbox

import java.lang.management.ManagementFactory
import java.time.Duration

/** Numbers about this process for the performance statistics. */
class PerformanceMetricsImpl {
  private val runtime = ManagementFactory.getRuntimeMXBean()
  private val memory = ManagementFactory.getMemoryMXBean()

  val uptime: Duration get() = Duration.ofMillis(runtime.uptime)

  /**
   * Shifting by 20 divides by 1,048,576, rounding down: 1,572,864 bytes gives 1.
   */
  val heapUsedMb: Long get() = memory.heapMemoryUsage.used shr 20
}
