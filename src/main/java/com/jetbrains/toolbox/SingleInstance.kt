package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.AppNativeApi
import org.tinylog.kotlin.Logger
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import kotlin.concurrent.thread

/**
 * One running program per data folder: the first launch holds a lock in [dataDir] and listens on a
 * local socket there; a later launch hands its arguments over that socket and gets a reply.
 */
class SingleInstance(private val dataDir: File) {
  private val lockFile = dataDir / ".lock"
  private val socketFile = dataDir / "toolbox.sock"
  private var lock: FileLock? = null

  /** False when another process holds the lock. */
  fun tryLock(): Boolean {
    // CREATE makes the file but not its parents.
    dataDir.mkdirs()
    // The channel stays open as long as the lock is held; closing it would release the lock.
    val channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    // tryLock gives null when another process holds the lock.
    lock = channel.tryLock() ?: run {
      channel.close()
      return false
    }
    return true
  }

  /** Answers each later launch through [api] on a daemon thread. */
  fun serve(api: AppNativeApi) {
    // A socket file left by an earlier run would make bind fail.
    Files.deleteIfExists(socketFile.toPath())
    val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
      .bind(UnixDomainSocketAddress.of(socketFile.toPath()))
    // A daemon thread does not keep the JVM alive; the latch in startToolbox does.
    thread(isDaemon = true, name = "second-instance-listener") {
      while (true) {
        try {
          server.accept().use { client ->
            val input = DataInputStream(Channels.newInputStream(client))
            // The wire format is an int count, then each argument as UTF, answered by one UTF
            // string. It must match handOver.
            val args = Array(input.readInt()) { input.readUTF() }
            val reply = try {
              api.handleMessageFromSecondInstance(args)
            } catch (t: Throwable) {
              Logger.error(t, "Failed to handle the arguments of a second instance")
              ""
            }
            DataOutputStream(Channels.newOutputStream(client)).apply { writeUTF(reply); flush() }
          }
        } catch (e: IOException) {
          // A broken connection is logged and the loop keeps accepting.
          Logger.warn(e, "Second instance connection failed")
        }
      }
    }
  }

  /** Hands [args] to the running instance and returns its reply; waits for it to start listening. */
  fun handOver(args: Array<String>, timeoutMillis: Long = 30_000): String {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
      try {
        SocketChannel.open(UnixDomainSocketAddress.of(socketFile.toPath())).use { channel ->
          DataOutputStream(Channels.newOutputStream(channel)).apply {
            writeInt(args.size)
            args.forEach(::writeUTF)
            flush()
          }
          return DataInputStream(Channels.newInputStream(channel)).readUTF()
        }
      } catch (e: IOException) {
        // Connecting fails until the first instance serves, so it retries every 200 ms: about 150
        // tries in the default 30 s.
        if (System.currentTimeMillis() > deadline) throw e
        Thread.sleep(200)
      }
    }
  }
}
