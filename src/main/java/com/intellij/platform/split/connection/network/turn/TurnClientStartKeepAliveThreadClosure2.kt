/*
 * Runs a suspend keep-alive loop for a TurnClient: while the given lifetime is alive it waits
 * refreshDelay, then refreshes the active allocation if it needs it and rebinds every peer channel
 * whose binding needs a refresh. Errors in one round are logged and the loop goes on, while
 * interruption, cancellation or an error outside a round ends it with a log line. Log texts come
 * from the companion object, whose init fills encodedStrings and whose decrypt unmasks an entry on
 * first use and caches it in decodedStrings.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * A suspend function value that takes a CoroutineScope, so the whole keep-alive loop can be handed
 * over as one block to run.
 */
internal class TurnClientStartKeepAliveThreadClosure2(
  private val turnClient: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val stringSeed = 89045818038525L

    // Raised before the first wait, so the client reports the loop as running for the whole time
    // it sleeps.
    turnClient.isKeepAliveThreadRunning.set(true)

    TurnClient.logger.info(decrypt(-1738905690 - 9948, -1738905690 - 15335, stringSeed.toInt()))

    try {
      // The lifetime is checked only after each delay returns, so the loop can run one more round
      // after the lifetime ends. If the coroutine is cancelled, delay throws
      // CancellationException, which the outer catch handles.
      while (lifetime.isAlive) {
        delay(refreshDelay)

        TurnClient.logger.debug { decrypt(-1738905690 - 9947, 1738905690 - 2047, stringSeed.toInt()) }
        val allocation = turnClient.activeAllocationOrNull
        TurnClient.logger.debug {
          decrypt(-1738905690 - 9950, 1738905690 + 9905, stringSeed.toInt()) + allocation?.relayedAddress
        }
        // With no active allocation the round is skipped, and the next iteration waits a full
        // refreshDelay again.
        if (allocation == null) {
          TurnClient.logger.info(decrypt(-1738905690 - 9949, 1738905690 + 25096, stringSeed.toInt()))
          continue
        }

        // An allocation whose own lifetime has ended is skipped instead of refreshed, and its
        // channels are left alone for this round.
        if (allocation.lifetime.isNotAlive) {
          TurnClient.logger.info(decrypt(-1738905690 - 9944, -1738905690 - 10953, stringSeed.toInt()))
          continue
        }

        // errors during a single refresh round are logged and the loop goes on
        try {
          // In each round the allocation is refreshed before any channel is rebound.
          if (allocation.isRefreshRequired) {
            turnClient.refreshAllocation()
          }

          TurnClient.logger.debug { decrypt(-1738905690 - 9943, 1738905690 + 4709, stringSeed.toInt()) }
          // Each channel in the socket's peer map is checked, and only those flagged for refresh
          // are bound again to their peer address over UDP.
          turnClient.socket.peersByChannel.values.forEach { channel ->
            if (channel.isRefreshRequired) {
              turnClient.channelBind(channel.channelNumber, TransportAddress(channel.peerAddress, Transport.UDP))
            }
          }
        }
        catch (e: TurnError) {
          TurnClient.logger.error(decrypt(-1738905690 - 9945, -1738905690 - 17396, stringSeed.toInt()) + e.message, e)
        }
        catch (e: Throwable) {
          TurnClient.logger.error(decrypt(-1738905690 - 9956, 1738905690 + 7083, stringSeed.toInt()) + e.message, e)
        }
      }

      // Reached only when the lifetime ends while no exception has been thrown.
      TurnClient.logger.info(decrypt(-1738905690 - 9955, 1738905690 - 5419, stringSeed.toInt()))
    }
    catch (_: InterruptedException) {
      TurnClient.logger.info(decrypt(-1738905690 - 9958, -1738905690 - 23291, stringSeed.toInt()))
    }
    catch (_: CancellationException) {
      TurnClient.logger.info(decrypt(-1738905690 - 9957, 1738905690 + 17675, stringSeed.toInt()))
    }
    catch (e: Throwable) {
      TurnClient.logger.error(decrypt(-1738905690 - 9952, 1738905690 - 5934, stringSeed.toInt()) + e.message, e)
    }
  }

  companion object {
    /**
     * Both arrays have 14 slots and share one index: a decodedStrings slot stays null until
     * decrypt first reads the matching encodedStrings entry.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(14)
    private val decodedStrings: Array<String?> = arrayOfNulls(14)

    init {
      val count = decodeSegment("", '8'.code, 100, 0)
      decodeSegment("", '='.code, 116, count)
    }

    // Splits a segment into length-prefixed chunks and stores each unmasked chunk; returns the next free slot
    private fun decodeSegment(data: String, firstLength: Int, base: Int, firstIndex: Int): Int {
      var index = firstIndex
      var length = firstLength
      var start = 0
      while (true) {
        encodedStrings[index++] = decodeChunk(data.substring(start, start + length), base)
        start += length
        if (start >= data.length) return index
        length = data[start].code
        start++
      }
    }

    /**
     * Each character is XORed with base xor a mask that repeats every 7 positions. For example,
     * index 9 gives 9 % 7 = 2, mask 6, so with base 100 the character is XORed with 100 xor 6 =
     * 98.
     */
    private fun decodeChunk(chunk: String, base: Int): String {
      val chars = chunk.toCharArray()
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 94; 1 -> 93; 2 -> 6; 3 -> 50; 4 -> 99; 5 -> 105
          else -> 95
        }
        chars[index] = (chars[index].code xor (base xor mask)).toChar()
      }
      return String(chars).intern()
    }

    // Lazily decrypts and caches the string selected by the given id and seed
    private fun decrypt(id: Int, mask: Int, seed: Int): String {
      // The index is cut to 16 bits, and it must fall in 0..13 to address the arrays. A cached
      // result is returned straight away.
      val index = (id xor seed xor 0x1837) and 0xffff
      decodedStrings[index]?.let { return it }
      // Throws if init left this slot empty.
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first character goes through the substitution table. The result is
      // subtracted from both key bytes, which wrap back into 0..255, so 10 - 30 = -20 becomes 236.
      val shift = substitution(chars[0].code and 0xff)
      // Characters at even positions use the low byte of mask xor seed as their key, and
      // characters at odd positions use the next byte.
      val mixed = mask xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits, so 0x01 becomes 0x20, and is then XORed
          // with the character just decoded. Each character therefore depends on the earlier ones
          // of the same parity, so decoding must run from the start.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The interned result is stored so later calls with the same index skip the work.
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }

    /**
     * Maps each byte value from 0 to 254 to the value listed in the table. The caller masks its
     * input to 0..255, so the else branch only covers 255.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 35; 1 -> 201; 2 -> 99; 3 -> 199; 4 -> 249; 5 -> 194; 6 -> 120; 7 -> 141
      8 -> 54; 9 -> 9; 10 -> 82; 11 -> 212; 12 -> 19; 13 -> 175; 14 -> 55; 15 -> 44
      16 -> 33; 17 -> 150; 18 -> 236; 19 -> 159; 20 -> 161; 21 -> 81; 22 -> 180; 23 -> 110
      24 -> 47; 25 -> 255; 26 -> 221; 27 -> 207; 28 -> 86; 29 -> 162; 30 -> 79; 31 -> 45
      32 -> 92; 33 -> 190; 34 -> 248; 35 -> 138; 36 -> 130; 37 -> 58; 38 -> 119; 39 -> 37
      40 -> 202; 41 -> 20; 42 -> 129; 43 -> 208; 44 -> 179; 45 -> 160; 46 -> 6; 47 -> 206
      48 -> 229; 49 -> 34; 50 -> 242; 51 -> 97; 52 -> 49; 53 -> 156; 54 -> 197; 55 -> 89
      56 -> 232; 57 -> 137; 58 -> 240; 59 -> 90; 60 -> 169; 61 -> 21; 62 -> 69; 63 -> 38
      64 -> 59; 65 -> 218; 66 -> 244; 67 -> 17; 68 -> 64; 69 -> 183; 70 -> 230; 71 -> 118
      72 -> 151; 73 -> 16; 74 -> 31; 75 -> 154; 76 -> 247; 77 -> 225; 78 -> 147; 79 -> 205
      80 -> 133; 81 -> 29; 82 -> 155; 83 -> 61; 84 -> 57; 85 -> 209; 86 -> 196; 87 -> 51
      88 -> 7; 89 -> 106; 90 -> 243; 91 -> 10; 92 -> 76; 93 -> 4; 94 -> 233; 95 -> 142
      96 -> 115; 97 -> 238; 98 -> 178; 99 -> 93; 100 -> 78; 101 -> 213; 102 -> 250; 103 -> 181
      104 -> 189; 105 -> 63; 106 -> 85; 107 -> 235; 108 -> 83; 109 -> 216; 110 -> 195; 111 -> 100
      112 -> 25; 113 -> 222; 114 -> 13; 115 -> 139; 116 -> 126; 117 -> 241; 118 -> 72; 119 -> 30
      120 -> 75; 121 -> 40; 122 -> 53; 123 -> 104; 124 -> 177; 125 -> 74; 126 -> 149; 127 -> 62
      128 -> 176; 129 -> 254; 130 -> 15; 131 -> 168; 132 -> 252; 133 -> 239; 134 -> 211; 135 -> 2
      136 -> 127; 137 -> 50; 138 -> 8; 139 -> 223; 140 -> 144; 141 -> 71; 142 -> 84; 143 -> 123
      144 -> 125; 145 -> 24; 146 -> 48; 147 -> 11; 148 -> 96; 149 -> 166; 150 -> 108; 151 -> 32
      152 -> 187; 153 -> 109; 154 -> 174; 155 -> 26; 156 -> 56; 157 -> 46; 158 -> 128; 159 -> 124
      160 -> 39; 161 -> 158; 162 -> 1; 163 -> 88; 164 -> 131; 165 -> 193; 166 -> 143; 167 -> 152
      168 -> 245; 169 -> 113; 170 -> 114; 171 -> 172; 172 -> 220; 173 -> 18; 174 -> 184; 175 -> 41
      176 -> 77; 177 -> 27; 178 -> 105; 179 -> 210; 180 -> 132; 181 -> 153; 182 -> 204; 183 -> 165
      184 -> 228; 185 -> 102; 186 -> 227; 187 -> 224; 188 -> 135; 189 -> 22; 190 -> 111; 191 -> 95
      192 -> 146; 193 -> 43; 194 -> 170; 195 -> 253; 196 -> 167; 197 -> 188; 198 -> 14; 199 -> 103
      200 -> 215; 201 -> 157; 202 -> 164; 203 -> 87; 204 -> 117; 205 -> 214; 206 -> 140; 207 -> 234
      208 -> 112; 209 -> 136; 210 -> 52; 211 -> 219; 212 -> 116; 213 -> 70; 214 -> 148; 215 -> 185
      216 -> 65; 217 -> 73; 218 -> 163; 219 -> 171; 220 -> 246; 221 -> 94; 222 -> 28; 223 -> 91
      224 -> 12; 225 -> 23; 226 -> 192; 227 -> 200; 228 -> 68; 229 -> 122; 230 -> 173; 231 -> 67
      232 -> 217; 233 -> 107; 234 -> 203; 235 -> 42; 236 -> 5; 237 -> 3; 238 -> 226; 239 -> 237
      240 -> 0; 241 -> 186; 242 -> 101; 243 -> 191; 244 -> 231; 245 -> 182; 246 -> 198; 247 -> 80
      248 -> 36; 249 -> 121; 250 -> 60; 251 -> 98; 252 -> 134; 253 -> 66; 254 -> 251
      else -> 145
    }
  }
}
