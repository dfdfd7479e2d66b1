/*
 * Runs a client-side QUIC connection to a single peer over a shared datagram socket, driving the
 * quiche library through JNA and exposing the connection as queues of byte arrays. The constructor
 * registers socket callbacks that queue incoming datagrams from the peer and wake the worker,
 * creates the native connection, and then starts a daemon thread. That thread repeats one cycle:
 * it waits for a wakeup or the quiche timer, feeds datagrams into quiche and updates the
 * connection state. It then reads readable streams into receivedQueue, writes toSendQueue onto one
 * stream and flushes every outgoing packet to the socket. Producers must add to wakeupQueue after
 * enqueuing work, and the thread frees the native connection when it exits.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.state.ConnectedState
import com.intellij.platform.split.connection.state.ConnectionStateProperty
import com.intellij.platform.split.connection.state.DisconnectedState
import com.intellij.platform.split.connection.state.FailedState
import com.intellij.platform.split.connection.state.HandshakingState
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * The lifetime bounds the socket callbacks, the state logging and the worker thread. hostName is
 * handed to quiche_connect as the server name, and idleTimeout goes into the quiche configuration.
 */
class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {

  /**
   * Built from a string-table entry followed by the peer address, and used as the prefix of every
   * log line from this transport.
   */
  override val name = decrypt(1479911370 - 11874, 1479911370 - 17260, 105611765915717L.toInt()) + peer

  /**
   * Only the worker thread and the termination handler change this state. It moves from
   * handshaking to connected once quiche reports the connection established. It moves to failed
   * when the connection closes during the handshake or an exception escapes the loop. It moves to
   * disconnected on a close after connecting, on a stream fin, or on lifetime termination.
   */
  override val connected = ConnectionStateProperty()

  /**
   * Filled on the socket's callback thread and drained only by the worker thread. The worker takes
   * everything queued so far on each cycle.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()

  /**
   * Each element holds the bytes returned by one quiche_conn_stream_recv call, which is at most
   * 65536 bytes. Elements therefore follow read boundaries, not the sender's message boundaries.
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()

  /**
   * The worker takes messages from the head. A message that is refused or only partly sent is
   * pushed back to the head, so its bytes still leave ahead of later messages.
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()

  /**
   * Only the presence of an element matters, never its value. Every add lets the worker's timed
   * poll return early for one cycle.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

  /**
   * Both addresses are converted once and reused for quiche_connect and for every receive info.
   * The non-null assertion makes construction throw if the socket has no local address.
   */
  private val localSockAddress = localSocket.localAddress!!.quicheSockAddr
  private val peerSockAddr = peer.quicheSockAddr

  /**
   * Assigned in the init block after the socket callbacks are registered. Datagrams that arrive
   * before then simply wait in socketReceivedDatagrams.
   */
  private val connection: PointerByReference

  init {
    val seed = 105611765915717L.toInt()

    // Logs every transition together with the previous state for as long as the lifetime is alive.
    connected.adviseWithPrev(lifetime) { prev, cur ->
      logger.info(describeStateChange(prev.asNullable, cur))
    }

    // Handles only datagrams whose source is the peer. Each datagram is queued before the wakeup
    // is added, so the woken worker always finds it.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decrypt(1630248660 - 12788, -1630248660 - -8310, 75186067256830L.toInt()) +
                     peer.printToString() +
                     decrypt(1630248660 - 12787, -1630248660 - -(-32736 and 0xffff), 75186067256830L.toInt()) +
                     datagramBytes.size)
      }
      // The pair records the configured peer, not a per-packet source, because this callback only
      // fires for that address.
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Datagrams from any other address are traced and then dropped, because nothing else in this
    // transport consumes them.
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decrypt(754701060 + 3378, -754701060 - 10975, 65703654996260L.toInt()) +
                     address.printToString() +
                     decrypt(754701060 + 3383, -754701060 - -16538, 65703654996260L.toInt()) +
                     datagramBytes.size)
      }
    }

    // Makes the first poll return at once, so the first cycle flushes the packets quiche prepares
    // after quiche_connect without waiting on a timer.
    wakeupQueue.add(true)

    // Must run before the thread starts, because quicThread reads connection from its first
    // iteration.
    connection = quicConnection()

    if (logger.isTraceEnabled) {
      logger.trace(name + decrypt(1479911370 - 11871, -1479911370 - -(-27466 and 0xffff), seed))
    }

    // The thread is a daemon, so it does not keep the JVM alive, and it runs at the highest
    // priority. Its name is a table entry followed by the peer.
    val quicheThread = thread(isDaemon = true,
                              name = decrypt(1479911370 - 11872, 1479911370 - (-25933 and 0xffff), seed) + peer,
                              priority = Thread.MAX_PRIORITY) {
      quicThread()
    }

    // The worker only notices termination when it checks the lifetime after a poll returns. The
    // join may therefore wait up to the current quiche timeout, or one second when quiche has no
    // timer. The state is set to disconnected only after the join.
    lifetime.onTermination {
      if (logger.isTraceEnabled) {
        logger.trace(name + decrypt(-1148828550 + -(-1957 and 0xffff), -1148959620 - -(-5970 and 0xffff),
                                    14470893704460L.toInt()))
      }
      ThreadUtil.gracefullyJoinThread(quicheThread)

      connected.transitionTo(DisconnectedState)
    }
  }

  /**
   * Creates the native connection with a fresh random 16-byte source connection ID and a
   * configuration carrying the idle timeout and a list of two supported protocol names. It returns
   * quiche's connection handle, which quicThread later frees.
   */
  private fun quicConnection(): PointerByReference {
    val seed = 116522883706796L.toInt()
    val scid = Random.nextBytes(16)

    val quicheConfig = QuicheConfig()
    quicheConfig.setCommonSensibleOptions(idleTimeout)
    quicheConfig.setSupportedProtocols(arrayOf(
      decrypt(-420996840 - -(-25228 and 0xffff), 420996840 - (-19206 and 0xffff), seed),
      decrypt(-420996840 - -(-25227 and 0xffff), -420996840 - -(-18428 and 0xffff), seed)
    ))

    // Both address structures are passed with their native sizes, so quiche can copy them for path
    // tracking.
    val connection: PointerByReference = Quiche.library.quiche_connect(
      hostName, // DNS name of the server
      scid,
      NativeSize(scid.size.toLong()),
      localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
      quicheConfig.pointer
    )
    return connection
  }

  /**
   * Owns the native connection for its whole life, and no other method touches it after creation.
   * Each cycle runs in a fixed order: wait, receive, timeout handling, state update, stream reads,
   * stream writes, then packet flush. Sending last means acknowledgements and data produced by the
   * earlier steps go out in the same cycle.
   */
  private fun quicThread() {
    val seed = 88227594841607L.toInt()
    // Backs the quiche_send_info structure that every quiche_conn_send call fills. It is zeroed at
    // the end and never read back here.
    val quicheSendInfo = Memory(512)
    var finishedNormally = false
    try {
      try {
        // A 65536-byte buffer shared by stream reads and outgoing packets. Both uses happen one
        // after another on this thread, and data that must outlive a step is copied out of it
        // first.
        val toRoughServerIoBuffer = ByteBuffer.allocate(0x10000)
        // Receives the fin flag written by quiche_conn_stream_recv.
        val bufferBool = ByteBuffer.allocate(1)

        logger.info(name + decrypt(-376695180 - -(-8016 and 0xffff), 376695180 - (-11452 and 0xffff), seed))

        while (ConnectionStateProperty.isActive(connected)) {
          if (logger.isTraceEnabled) {
            logger.trace(name + decrypt(-376695180 - -(-8017 and 0xffff), -376695180 - -30766, seed) +
                         Quiche.library.quiche_conn_timeout_as_millis(connection) +
                         decrypt(-376695180 - -(-8018 and 0xffff), -376695180 - -(-9046 and 0xffff), seed))
          }
          // A negative timeout is replaced with one second, so the poll always has a finite wait.
          // This includes quiche's unsigned "no timer" maximum, which reads as -1 when taken as a
          // signed long.
          val waitNanos = Quiche.library.quiche_conn_timeout_as_nanos(connection).let {
            if (it < 0) 1_000_000_000L
            else it
          }

          // Returns on the first wakeup or when the timer expires, and the result is ignored.
          // Several queued wakeups let several later cycles skip the wait.
          wakeupQueue.poll(
            waitNanos,
            TimeUnit.NANOSECONDS
          )

          // Checked right after the wait, because the lifetime may have ended or the state may
          // have changed while this thread was blocked.
          if (lifetime.isNotAlive || !ConnectionStateProperty.isActive(connected)) {
            logger.info(name + decrypt(-376695180 - -(-8019 and 0xffff), -376695180 - -29232, seed) +
                        connected.value +
                        decrypt(-376695180 - -(-8020 and 0xffff), -376695180 - -(-11760 and 0xffff), seed) +
                        lifetime.isAlive)
            break
          }

          // feed every datagram received so far into quiche
          var packetBytesFromRoughServer = socketReceivedDatagrams.poll()
          while (packetBytesFromRoughServer != null) {
            if (logger.isTraceEnabled) {
              logger.trace(name + decrypt(-376695180 - -(-7989 and 0xffff), -376695180 - -(-9157 and 0xffff), seed) +
                           packetBytesFromRoughServer.first.printToString() +
                           decrypt(-376695180 - -(-7990 and 0xffff), 376695180 - (-23561 and 0xffff), seed) +
                           QuicheCommon.toNativeSize(packetBytesFromRoughServer.second.size))
            }
            // The from and to fields are filled with the peer and local addresses, because every
            // queued datagram came from the peer.
            val quicheRecvInfo = quiche_recv_info(
              peerSockAddr.quicheSockAddr, peerSockAddr.size(),
              localSockAddress.quicheSockAddr, localSockAddress.size()
            )

            val readNative =
              Quiche.library.quiche_conn_recv(
                connection,
                ByteBuffer.wrap(packetBytesFromRoughServer.second),
                QuicheCommon.toNativeSize(packetBytesFromRoughServer.second.size),
                quicheRecvInfo
              ).toLong()

            // If this throws on a negative result, the throwable reaches the outer catch, which
            // ends the loop and marks the state failed.
            QuicheCommon.assertQuicheError(
              decrypt(-376695180 - -(-7991 and 0xffff), 376695180 - (-8019 and 0xffff), seed),
              readNative
            )

            packetBytesFromRoughServer = socketReceivedDatagrams.poll()
          }

          // Called on every cycle, including cycles woken by data rather than by the timer.
          Quiche.library.quiche_conn_on_timeout(connection)

          // Checks for establishment only while handshaking, so the state moves to connected
          // exactly once.
          if (connected.value == HandshakingState) {
            val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
            if (logger.isTraceEnabled) {
              logger.trace(name + decrypt(-376695180 - -(-7992 and 0xffff), -376695180 - -(-32266 and 0xffff), seed) +
                           established)
            }
            if (established) {
              connected.set(ConnectedState)
            }
          }

          // A close during the handshake is reported as a timeout failure. A close after
          // connecting becomes a plain disconnect. Both cases leave the loop at once.
          if (QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))) {
            when (connected.value) {
              HandshakingState -> {
                connected.set(FailedState(QuicTimeoutException(
                  decrypt(-376695180 - -(-7993 and 0xffff), -376695180 - -(-31921 and 0xffff), seed))))
                break
              }

              ConnectedState -> {
                connected.set(DisconnectedState)
                break
              }

              else -> {}
            }
          }

          // Streams are read only once the connection is established, even though early data may
          // already be sent.
          if (ConnectionStateProperty.isConnected(connected)) {
            // The iterator is native memory, so the finally block frees it even when a read
            // throws.
            val streamsIterator = Quiche.library.quiche_conn_readable(connection)
            try {
              while (true) {
                val stream = LongByReference()
                val hasValue = QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(
                  streamsIterator,
                  stream
                ))
                if (!hasValue)
                  break
                // Reads at most the buffer capacity. readBytes is the number of bytes written from
                // the start of the buffer.
                val readBytes = Quiche.library.quiche_conn_stream_recv(
                  connection,
                  stream.value,
                  toRoughServerIoBuffer,
                  QuicheCommon.toNativeSize(toRoughServerIoBuffer.capacity()),
                  bufferBool
                ).toLong()
                QuicheCommon.assertQuicheError(
                  decrypt(-376695180 - -(-7994 and 0xffff), 376695180 - (-6879 and 0xffff), seed),
                  readBytes
                )
                if (logger.isTraceEnabled) {
                  logger.trace(
                    name + decrypt(-376695180 - -(-7995 and 0xffff), -376695180 - -(-10485 and 0xffff), seed) +
                    stream.value + " " + readBytes +
                    decrypt(-376695180 - -(-7996 and 0xffff), 376695180 - 29922, seed)
                  )
                }
                // The array is copied because the buffer is reused at once. For example, a read of
                // 1200 bytes queues a new 1200-byte array.
                receivedQueue.add(toRoughServerIoBuffer.array().copyOf(readBytes.toInt()))
                // the fin flag of the stream
                if (!QuicheCommon.toBoolean(bufferBool.get(0)))
                  continue

                logger.info(name + decrypt(-376695180 - -(-7997 and 0xffff), -376695180 - -(-30227 and 0xffff), seed))
                val closeCode = Quiche.library.quiche_conn_close(connection,
                                                                 QuicheCommon.toByte(true),
                                                                 0L,
                                                                 Pointer.NULL,
                                                                 QuicheCommon.toNativeSize(0))
                // A negative close result is only logged, and the state still becomes
                // disconnected.
                if (closeCode < 0) {
                  val quicheErrorName = QuicheCommon.getQuicheErrorName(closeCode)
                  logger.warn(decrypt(-376695180 - -(-7998 and 0xffff), -376695180 - -(-9711 and 0xffff), seed) +
                              quicheErrorName)
                }

                connected.set(DisconnectedState)
                break
              }
            }
            finally {
              Quiche.library.quiche_stream_iter_free(streamsIterator)
            }
          }

          // Sending is allowed during early data as well as after establishment, so queued
          // messages can leave before the handshake completes.
          val isEstablished = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
          val isInEarlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))
          if (logger.isTraceEnabled) {
            logger.trace(name + decrypt(-376695180 - -(-7999 and 0xffff), -376695180 - -(-19952 and 0xffff), seed) +
                         isEstablished +
                         decrypt(-376695180 - -(-8000 and 0xffff), 376695180 - (-15743 and 0xffff), seed) +
                         isInEarlyData)
          }

          if (isEstablished || isInEarlyData) {
            var messageToSend = toSendQueue.poll()
            while (messageToSend != null) {
              // All outgoing data goes on stream ID 4, which QUIC's ID scheme marks as
              // client-initiated and bidirectional. The fin flag is false, so the stream stays
              // open.
              val sentBytes =
                Quiche.library.quiche_conn_stream_send(connection,
                                                       4L,
                                                       messageToSend,
                                                       QuicheCommon.toNativeSize(messageToSend.size),
                                                       QuicheCommon.toByte(false)).toLong()

              // A Done result means quiche has no stream capacity. The message returns to the
              // head, and addToSendQueue's wakeup makes the next cycle retry it without waiting.
              if (QuicheCommon.isQuicheErrDone(sentBytes)) {
                if (logger.isTraceEnabled) {
                  logger.trace(decrypt(-376695180 - -(-8001 and 0xffff), -376695180 - -(-10058 and 0xffff), seed) +
                               messageToSend.size)
                }
                // no room left: put the message back and retry on a later wakeup
                addToSendQueue(messageToSend)
                break
              }
              else {
                QuicheCommon.assertQuicheError(
                  decrypt(-376695180 - -(-8002 and 0xffff), 376695180 - (-14323 and 0xffff), seed),
                  sentBytes
                )
                // A count larger than the message is treated as fatal. The IOException reaches the
                // outer catch and marks the state failed.
                if (sentBytes > messageToSend.size) {
                  throw IOException(decrypt(-376695180 - -(-8003 and 0xffff), -376695180 - -(-20795 and 0xffff), seed) +
                                    sentBytes +
                                    decrypt(-376695180 - -(-8004 and 0xffff), -376695180 - -(-22658 and 0xffff), seed) +
                                    messageToSend.size)
                }
                // For example, if 1200 of 3000 bytes are sent, the 1800-byte remainder goes back
                // to the head and the next poll takes it again. If 0 bytes are sent, the whole
                // message is re-queued and the inner loop stops.
                if (sentBytes < messageToSend.size) {
                  if (logger.isTraceEnabled) {
                    logger.trace(name + decrypt(-376695180 - -(-8037 and 0xffff), 376695180 - (-17419 and 0xffff), seed) +
                                 sentBytes +
                                 decrypt(-376695180 - -(-8038 and 0xffff), 376695180 - (-15572 and 0xffff), seed) +
                                 messageToSend.size)
                  }
                  addToSendQueue(messageToSend.copyOfRange(sentBytes.toInt(), messageToSend.size))
                  if (sentBytes == 0L) {
                    break
                  }
                }
              }
              messageToSend = toSendQueue.poll()
            }
          }

          // send every packet quiche has ready
          while (true) {
            // Resets the position before each packet so quiche writes from the start of the
            // buffer.
            toRoughServerIoBuffer.rewind()
            if (logger.isTraceEnabled) {
              logger.trace(name + decrypt(-376695180 - -(-8039 and 0xffff), -376695180 - -(-11959 and 0xffff), seed) +
                           toRoughServerIoBuffer.capacity() +
                           decrypt(-376695180 - -(-8040 and 0xffff), 376695180 - (-7649 and 0xffff), seed) +
                           toRoughServerIoBuffer.printToString())
            }

            // Each call yields at most one packet. The loop ends when quiche returns Done, meaning
            // nothing more is ready.
            val bytesReady =
              Quiche.library.quiche_conn_send(
                connection,
                toRoughServerIoBuffer,
                QuicheCommon.toNativeSize(toRoughServerIoBuffer.capacity()),
                quiche_send_info(quicheSendInfo)
              ).toLong()
            if (logger.isTraceEnabled) {
              logger.trace(name + decrypt(-376695180 - -(-8041 and 0xffff), 376695180 - (-20504 and 0xffff), seed) +
                           bytesReady +
                           decrypt(-376695180 - -(-8042 and 0xffff), 376695180 - (-15729 and 0xffff), seed))
            }
            if (QuicheCommon.isQuicheErrDone(bytesReady)) {
              break
            }
            QuicheCommon.assertQuicheError(
              decrypt(-376695180 - -(-8043 and 0xffff), -376695180 - -(-22928 and 0xffff), seed),
              bytesReady
            )
            if (logger.isTraceEnabled) {
              logger.trace(name + decrypt(-376695180 - -(-8044 and 0xffff), 376695180 - (-11208 and 0xffff), seed) +
                           bytesReady +
                           decrypt(-376695180 - -(-8045 and 0xffff), -376695180 - -(-22696 and 0xffff), seed))
            }

            try {
              if (logger.isTraceEnabled) {
                logger.trace(name + decrypt(-376695180 - -(-8046 and 0xffff), 376695180 - 32261, seed) +
                             bytesReady +
                             decrypt(-376695180 - -(-8047 and 0xffff), -376695180 - -(-30120 and 0xffff), seed) +
                             localSocket.localAddress.printToString() +
                             decrypt(-376695180 - -(-8048 and 0xffff), 376695180 - (-29304 and 0xffff), seed) +
                             peer.printToString())
              }

              // Copies exactly bytesReady bytes so the datagram has the packet's length, not the
              // buffer's.
              val packetBytesToRoughServer = toRoughServerIoBuffer
                .array()
                .copyOf(bytesReady.toInt())

              localSocket.send(
                packetBytesToRoughServer,
                peer
              )
            }
            catch (e: IOException) {
              // A failed socket send only drops that packet, and the loop goes on to the next one.
              logger.warn(name + decrypt(-376695180 - -(-8051 and 0xffff), -376695180 - -(-17750 and 0xffff), seed) +
                          e.message, e)
            }
          }
        }
        // Reached only when the loop ends through its condition or a break, with no throwable.
        finishedNormally = true
      }
      catch (e: InterruptedException) {
        // An interrupt, for example during the poll, is logged without changing the state.
        logger.info(name + decrypt(-376695180 - -(-8021 and 0xffff), 376695180 - (-30764 and 0xffff), seed))
      }
      catch (e: Throwable) {
        // Any other throwable ends the loop, and its failure is published through the state.
        logger.warn(name + decrypt(-376695180 - -(-8023 and 0xffff), 376695180 - 31411, seed) + e.message, e)
        connected.set(FailedState(e))
      }
    }
    finally {
      // Runs on every exit path, after which the connection handle must not be used again.
      Quiche.library.quiche_conn_free(connection)
      // JNA's Memory.clear zeroes the block before it is released for garbage collection.
      quicheSendInfo.clear()
      if (!finishedNormally) {
        logger.info(name + decrypt(-376695180 - -(-8022 and 0xffff), 376695180 - (-18576 and 0xffff), seed))
      }
    }

    if (finishedNormally) {
      logger.info(name + decrypt(-376695180 - -(-8052 and 0xffff), 376695180 - (-30938 and 0xffff), seed))
    }
  }

  /**
   * Pushes to the head rather than the tail, so a re-queued message or remainder is sent before
   * anything queued later. The wakeup ensures a cycle soon tries it again.
   */
  private fun addToSendQueue(messageToSend: ByteArray) {
    toSendQueue.addFirst(messageToSend)
    wakeupQueue.add(true)
  }

  companion object {
    /**
     * Holds the 60 raw entries filled by the init block. decryptedStrings caches each decoded
     * entry at the same index.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the encoded string table: each segment is prefixed by its length.
    init {
      val strings = arrayOfNulls<String>(60)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // The first segment's length is fixed at 8. Each later length is read from the character
      // before its segment.
      var segmentLength = 8
      var position = -1
      var blobKey = 47
      var lastBlob = false
      while (true) {
        // Skips the length character, so each substring starts right after it.
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        var i = 0
        do {
          // The per-character mask cycles with period 7 and is combined with the current blob's
          // key.
          val mask = when (i % 7) {
            0 -> 27
            1 -> 85
            2 -> 121
            3 -> 88
            4 -> 85
            5 -> 3
            else -> 32
          }
          chars[i] = (chars[i].code xor (blobKey xor mask)).toChar()
          i++
        }
        while (i < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        // When characters remain, the one at position gives the next segment's length, and the
        // loop continues with that segment.
        if (position < blobLength) {
          segmentLength = blob[position].code
          continue
        }
        // The second blob ends the table. Before it is scanned, the position resets and a new
        // first length and key are set.
        if (lastBlob) {
          break
        }
        lastBlob = true
        blob = ""
        blobLength = blob.length
        segmentLength = '!'.code
        position = -1
        blobKey = 58
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(60)
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decrypt(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of index xor seed xor a constant pick the slot, and the slot must be
      // below 60 to index the arrays.
      val slot = (index xor seed xor 0xffffd928.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The shift comes from the low byte of the entry's first encoded character, looked up in a
        // fixed 256-case table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 126
          1 -> 251
          2 -> 185
          3 -> 32
          4 -> 133
          5 -> 131
          6 -> 135
          7 -> 197
          8 -> 253
          9 -> 213
          10 -> 60
          11 -> 127
          12 -> 172
          13 -> 12
          14 -> 74
          15 -> 88
          16 -> 202
          17 -> 225
          18 -> 194
          19 -> 53
          20 -> 115
          21 -> 229
          22 -> 232
          23 -> 28
          24 -> 157
          25 -> 112
          26 -> 47
          27 -> 239
          28 -> 148
          29 -> 174
          30 -> 101
          31 -> 190
          32 -> 120
          33 -> 208
          34 -> 30
          35 -> 193
          36 -> 223
          37 -> 111
          38 -> 27
          39 -> 9
          40 -> 137
          41 -> 75
          42 -> 155
          43 -> 51
          44 -> 58
          45 -> 247
          46 -> 138
          47 -> 105
          48 -> 248
          49 -> 152
          50 -> 171
          51 -> 64
          52 -> 22
          53 -> 238
          54 -> 40
          55 -> 70
          56 -> 44
          57 -> 134
          58 -> 54
          59 -> 165
          60 -> 37
          61 -> 55
          62 -> 150
          63 -> 59
          64 -> 77
          65 -> 83
          66 -> 123
          67 -> 107
          68 -> 36
          69 -> 80
          70 -> 206
          71 -> 147
          72 -> 240
          73 -> 228
          74 -> 94
          75 -> 119
          76 -> 200
          77 -> 38
          78 -> 57
          79 -> 224
          80 -> 96
          81 -> 242
          82 -> 85
          83 -> 82
          84 -> 48
          85 -> 244
          86 -> 4
          87 -> 95
          88 -> 5
          89 -> 23
          90 -> 163
          91 -> 241
          92 -> 203
          93 -> 113
          94 -> 89
          95 -> 221
          96 -> 84
          97 -> 125
          98 -> 106
          99 -> 245
          100 -> 18
          101 -> 179
          102 -> 24
          103 -> 31
          104 -> 255
          105 -> 52
          106 -> 159
          107 -> 79
          108 -> 87
          109 -> 8
          110 -> 99
          111 -> 219
          112 -> 69
          113 -> 65
          114 -> 168
          115 -> 230
          116 -> 6
          117 -> 176
          118 -> 118
          119 -> 41
          120 -> 2
          121 -> 45
          122 -> 3
          123 -> 209
          124 -> 109
          125 -> 16
          126 -> 250
          127 -> 29
          128 -> 146
          129 -> 19
          130 -> 71
          131 -> 11
          132 -> 130
          133 -> 129
          134 -> 62
          135 -> 186
          136 -> 149
          137 -> 116
          138 -> 46
          139 -> 151
          140 -> 195
          141 -> 207
          142 -> 235
          143 -> 198
          144 -> 189
          145 -> 0
          146 -> 167
          147 -> 43
          148 -> 42
          149 -> 144
          150 -> 63
          151 -> 164
          152 -> 33
          153 -> 183
          154 -> 108
          155 -> 226
          156 -> 187
          157 -> 236
          158 -> 35
          159 -> 145
          160 -> 1
          161 -> 154
          162 -> 61
          163 -> 212
          164 -> 90
          165 -> 93
          166 -> 143
          167 -> 254
          168 -> 231
          169 -> 66
          170 -> 142
          171 -> 21
          172 -> 218
          173 -> 50
          174 -> 233
          175 -> 20
          176 -> 76
          177 -> 102
          178 -> 104
          179 -> 156
          180 -> 214
          181 -> 178
          182 -> 237
          183 -> 49
          184 -> 114
          185 -> 15
          186 -> 14
          187 -> 117
          188 -> 201
          189 -> 103
          190 -> 246
          191 -> 122
          192 -> 132
          193 -> 110
          194 -> 161
          195 -> 124
          196 -> 56
          197 -> 158
          198 -> 220
          199 -> 68
          200 -> 205
          201 -> 249
          202 -> 215
          203 -> 136
          204 -> 175
          205 -> 26
          206 -> 222
          207 -> 86
          208 -> 170
          209 -> 140
          210 -> 227
          211 -> 13
          212 -> 97
          213 -> 160
          214 -> 91
          215 -> 67
          216 -> 211
          217 -> 10
          218 -> 169
          219 -> 177
          220 -> 182
          221 -> 252
          222 -> 72
          223 -> 92
          224 -> 210
          225 -> 98
          226 -> 192
          227 -> 81
          228 -> 181
          229 -> 25
          230 -> 73
          231 -> 17
          232 -> 162
          233 -> 139
          234 -> 78
          235 -> 39
          236 -> 196
          237 -> 188
          238 -> 141
          239 -> 128
          240 -> 234
          241 -> 191
          242 -> 34
          243 -> 204
          244 -> 199
          245 -> 217
          246 -> 100
          247 -> 243
          248 -> 173
          249 -> 216
          250 -> 184
          251 -> 166
          252 -> 180
          253 -> 121
          254 -> 7
          else -> 153
        }
        // The low byte and the second byte of key xor seed, each minus shift and wrapped into
        // 0..255, start the two keys. For example, mixed 0x1234 with shift 0x40 gives 52 - 64 +
        // 256 = 244 for even positions and 18 - 64 + 256 = 210 for odd positions.
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each character, its key is rotated right
        // by 3 within 8 bits and then xored with the decoded character, so every output depends on
        // the ones before it.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Stores the interned result, so later calls with the same slot skip decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
