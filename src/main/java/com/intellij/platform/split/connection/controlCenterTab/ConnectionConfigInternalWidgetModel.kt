/*
 * Backs an internal widget that shows ping readouts and the wire connection state, and lets the
 * user set artificial ping delays and connection settings, keeping each value in step with a
 * stored widget state. Construction first reads values from getComponentState(), then makes every
 * duration property write its changes back to that state, then starts the UI delay processor and
 * connects the enabled flag and the one-side direct delay to ConnectionConfigurationWidgetService
 * and the current transport. Subclasses supply the state, the wire storage and the ping sources.
 * Field initializers call these abstract methods while the base class is still being built, so
 * implementations cannot rely on their own fields. Display strings come from a table that the
 * companion object decodes once per slot and caches.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.settings.internal.options.ConnectionSettings
import com.intellij.platform.split.connection.wire.WireConnectionState
import com.intellij.platform.split.connection.wire.sessions.storage.WireStorage
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {

  companion object {
    // Obscured string constants: the packed table and a cache of decoded entries
    private val stringTable: Array<String?> = unpackStrings()
    /**
     * One cache slot per table entry, filled lazily by decodeString, so the cache and table sizes
     * must stay equal.
     */
    private val stringCache = arrayOfNulls<String>(26)

    private val logger = logger<Companion>()

    /**
     * Units offered by the widget: every DurationUnit entry except nanoseconds and microseconds,
     * in enum order.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter {
      it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS
    }

    /**
     * Fills the table from two packed segments, each with its own key; the second call starts
     * writing at the count returned by the first, so its entries follow on without overlap.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(26)
      val count = readPackedStrings("", 8, 26, strings, 0)
      readPackedStrings("", 13, 75, strings, count)
      return strings
    }

    // Each packed segment is prefixed by its length char, except the first one whose length is given
    private fun readPackedStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        // Each character of a piece is XORed with the key combined with the position mask.
        target[count++] = xorDecode(packed.substring(offset, offset + length), key) { packedStringMask(it) }
        offset += length
        if (offset >= packed.length) return count
        // The character after each piece holds the next piece's length as its char code, and the
        // offset then moves past it.
        length = packed[offset].code
        offset++
      }
    }

    /**
     * The mask repeats every 7 positions, so position 7 uses the same mask as position 0.
     */
    private fun packedStringMask(position: Int): Int = when (position % 7) {
      0 -> 127
      1 -> 92
      2 -> 15
      3 -> 54
      4 -> 88
      5 -> 94
      else -> 98
    }

    /**
     * Applies key xor mask(position) to each character in place; interning makes equal results
     * share one String instance.
     */
    private fun xorDecode(encoded: String, key: Int, mask: (Int) -> Int): String {
      val chars = encoded.toCharArray()
      var position = 0
      do {
        chars[position] = (chars[position].code xor (key xor mask(position))).toChar()
        position++
      } while (position < chars.size)
      return String(chars).intern()
    }

    // Decodes an entry of the obscured string table once and caches it
    private fun decodeString(index: Int, seed: Int, salt: Int): String {
      // The slot comes from the index, the salt and a fixed constant, masked to 16 bits, and it
      // must fall within 0..25 to index the table and cache.
      val slot = (index xor salt xor 0x7be7) and 0xffff
      if (stringCache[slot] == null) {
        val chars = stringTable[slot]!!.toCharArray()
        // The low byte of the first encoded character picks a shift, which is subtracted from both
        // starting keys.
        val shift = keyShift(chars[0].code and 0xff)
        val mixed = seed xor salt
        // Even positions start from the low byte of seed xor salt, and odd positions from its
        // second byte. A negative result wraps by adding 256: a low byte of 10 with a shift of 20
        // gives -10 + 256 = 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // After each character the key is rotated right by 3 within 8 bits and XORed with the
            // decoded character, so decoding must run left to right. For example, key 8 rotates to
            // 1, because the bit shifted to 256 is masked away.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Seed and salt take effect only on the first call for a slot, so every call that maps to
        // the same slot has to pass matching values.
        stringCache[slot] = String(chars).intern()
      }
      return stringCache[slot]!!
    }

    /**
     * The input is masked to 0..255, so every byte has a case; 255 falls through to else.
     */
    private fun keyShift(code: Int): Int = when (code) {
      0 -> 247
      1 -> 154
      2 -> 103
      3 -> 217
      4 -> 231
      5 -> 69
      6 -> 201
      7 -> 48
      8 -> 61
      9 -> 27
      10 -> 28
      11 -> 242
      12 -> 223
      13 -> 250
      14 -> 172
      15 -> 210
      16 -> 222
      17 -> 33
      18 -> 64
      19 -> 232
      20 -> 152
      21 -> 8
      22 -> 182
      23 -> 138
      24 -> 98
      25 -> 187
      26 -> 97
      27 -> 109
      28 -> 166
      29 -> 175
      30 -> 225
      31 -> 114
      32 -> 233
      33 -> 148
      34 -> 113
      35 -> 185
      36 -> 99
      37 -> 58
      38 -> 254
      39 -> 219
      40 -> 72
      41 -> 100
      42 -> 12
      43 -> 82
      44 -> 179
      45 -> 140
      46 -> 184
      47 -> 87
      48 -> 89
      49 -> 13
      50 -> 102
      51 -> 183
      52 -> 122
      53 -> 213
      54 -> 119
      55 -> 24
      56 -> 168
      57 -> 94
      58 -> 255
      59 -> 212
      60 -> 80
      61 -> 220
      62 -> 88
      63 -> 124
      64 -> 11
      65 -> 83
      66 -> 144
      67 -> 112
      68 -> 206
      69 -> 239
      70 -> 160
      71 -> 51
      72 -> 207
      73 -> 189
      74 -> 174
      75 -> 56
      76 -> 115
      77 -> 215
      78 -> 130
      79 -> 118
      80 -> 136
      81 -> 238
      82 -> 41
      83 -> 155
      84 -> 60
      85 -> 209
      86 -> 15
      87 -> 164
      88 -> 125
      89 -> 5
      90 -> 173
      91 -> 111
      92 -> 176
      93 -> 36
      94 -> 181
      95 -> 0
      96 -> 121
      97 -> 159
      98 -> 21
      99 -> 10
      100 -> 25
      101 -> 62
      102 -> 205
      103 -> 193
      104 -> 167
      105 -> 218
      106 -> 153
      107 -> 45
      108 -> 133
      109 -> 40
      110 -> 203
      111 -> 216
      112 -> 4
      113 -> 169
      114 -> 35
      115 -> 14
      116 -> 245
      117 -> 227
      118 -> 71
      119 -> 235
      120 -> 221
      121 -> 240
      122 -> 194
      123 -> 230
      124 -> 16
      125 -> 134
      126 -> 132
      127 -> 17
      128 -> 126
      129 -> 149
      130 -> 150
      131 -> 146
      132 -> 147
      133 -> 145
      134 -> 117
      135 -> 202
      136 -> 68
      137 -> 84
      138 -> 116
      139 -> 6
      140 -> 77
      141 -> 157
      142 -> 38
      143 -> 208
      144 -> 66
      145 -> 211
      146 -> 246
      147 -> 46
      148 -> 241
      149 -> 186
      150 -> 137
      151 -> 195
      152 -> 192
      153 -> 178
      154 -> 156
      155 -> 170
      156 -> 95
      157 -> 163
      158 -> 129
      159 -> 236
      160 -> 67
      161 -> 101
      162 -> 131
      163 -> 43
      164 -> 18
      165 -> 44
      166 -> 1
      167 -> 49
      168 -> 78
      169 -> 23
      170 -> 47
      171 -> 85
      172 -> 30
      173 -> 2
      174 -> 19
      175 -> 22
      176 -> 59
      177 -> 139
      178 -> 92
      179 -> 57
      180 -> 226
      181 -> 20
      182 -> 197
      183 -> 31
      184 -> 214
      185 -> 196
      186 -> 93
      187 -> 171
      188 -> 252
      189 -> 81
      190 -> 42
      191 -> 104
      192 -> 110
      193 -> 65
      194 -> 237
      195 -> 228
      196 -> 105
      197 -> 32
      198 -> 108
      199 -> 34
      200 -> 127
      201 -> 128
      202 -> 188
      203 -> 200
      204 -> 26
      205 -> 120
      206 -> 70
      207 -> 142
      208 -> 251
      209 -> 229
      210 -> 107
      211 -> 190
      212 -> 96
      213 -> 123
      214 -> 165
      215 -> 54
      216 -> 39
      217 -> 162
      218 -> 177
      219 -> 249
      220 -> 7
      221 -> 151
      222 -> 9
      223 -> 106
      224 -> 90
      225 -> 191
      226 -> 204
      227 -> 143
      228 -> 253
      229 -> 74
      230 -> 158
      231 -> 199
      232 -> 63
      233 -> 198
      234 -> 52
      235 -> 29
      236 -> 234
      237 -> 161
      238 -> 248
      239 -> 243
      240 -> 3
      241 -> 73
      242 -> 50
      243 -> 244
      244 -> 224
      245 -> 91
      246 -> 37
      247 -> 135
      248 -> 180
      249 -> 55
      250 -> 76
      251 -> 141
      252 -> 79
      253 -> 53
      254 -> 86
      else -> 75
    }
  }

  /**
   * Called separately for each property in both applyValuesFromState and
   * subscribeStateOnPropertiesChange, during base-class construction.
   */
  abstract fun getComponentState(): ConnectionConfigurationWidgetState

  /**
   * Used during construction and again each time the one-side delay changes; entries are looked up
   * by the current session's client id.
   */
  abstract fun getWireStorage(): WireStorage
  /**
   * Both ping sources give milliseconds, which delayPresentation turns into display text.
   */
  abstract fun getUiPings(project: Project): IPropertyView<Int>
  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  /**
   * Starts from the service's stored flag. The init block writes every change back to the service,
   * and the proxy-state listener sets it from bus messages.
   */
  private val enabledProperty: IProperty<Boolean> = Property(
    service<ConnectionConfigurationWidgetService>().isEnabled)
  fun getEnabledProperty() = enabledProperty

  /**
   * flowInto maps each ping into display text for as long as the model's lifetime lasts; the text
   * stays empty until the first ping arrives.
   */
  private val pingsDirectProperty: IProperty<String> = Property("").apply {
    getDirectPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }
  fun getPingsDirectProperty(): IProperty<String> = pingsDirectProperty

  private val pingUiProperty: IProperty<String> = Property("").apply {
    getUiPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }
  fun getPingUiProperty(): IProperty<String> = pingUiProperty


  /**
   * Holds the transport-level delay derived from the direct ping delay. It is pushed to the
   * current transport when it changes and to any wire at the moment it connects.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * Entries that toKotlinDurationOrNull cannot parse are ignored and leave the one-side delay
   * unchanged.
   */
  private val delayPingDirectProperty: ConnectionConfigDurationProperty =
    ConnectionPropertyFactory.createDurationProperty(lifetime, decodeString(1545315300 - 62409, 1545315300 - 62483, 40515971763193L.toInt()), unit = DurationUnit.MILLISECONDS) { entry -> entry.toKotlinDurationOrNull()?.let { onDirectPingDelayChanged(it) } }
  /**
   * The callback uses uiThreadDelayProcessor, which is declared further down; the init block that
   * loads state sits below that field, so the field is set by then.
   */
  private val delayPingUiProperty: ConnectionConfigDurationProperty =
    ConnectionPropertyFactory.createDurationProperty(lifetime, decodeString(1545315300 - 62412, 1545315300 - 49348, 40515971763193L.toInt()), unit = DurationUnit.MILLISECONDS) { entry -> entry.toKotlinDurationOrNull()?.let { onUiPingDelayChanged(it) } }
  /**
   * Kept apart from the connection settings; get_allConfigProperties joins the two groups for
   * resetConfiguration.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(delayPingDirectProperty, delayPingUiProperty)

  fun getDelayPingDirectProperty(): ConnectionConfigDurationProperty = delayPingDirectProperty
  fun getDelayPingUiProperty(): ConnectionConfigDurationProperty = delayPingUiProperty

  private val transportSpeedStateProperty: IProperty<String> = Property("")

  /**
   * Text starts as the INITIAL state. If no wire entry matches the current client, the error is
   * logged and the rest of the block returns early, so neither the state subscription nor the
   * per-wire connect listeners are added.
   */
  private val wireConnectionStateProperty: IProperty<String> = Property(WireConnectionState.INITIAL.toString()).apply {
    val wireStorage = getWireStorage()
    val currentEntry = wireStorage.findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (currentEntry == null) {
      logger.error(decodeString(1545315300 - 62411, 1545315300 - 46276, 40515971763193L.toInt()))
      return@apply
    }
    // Connection-state changes are handled on the EDT by a closure that receives this property.
    currentEntry.session.wire.connectionState.adviseSuspend(lifetime, Dispatchers.EDT,
      handler = ConnectionConfigInternalWidgetModelWireConnectionStatePropertyClosure1x1(this))
    // Once a wire connects, it gets the current one-side direct ping delay
    wireStorage.allEntries.forEach { entry ->
      entry.session.wire.connected.advise(lifetime) { connected ->
        if (connected && service<ConnectionConfigurationWidgetService>().isEnabled) {
          // The delay is read when the wire connects, and only while the service is enabled. A
          // wire with no transport status or delay controller is skipped.
          entry.session.wire.transportStatus?.delayController?.setDelay(delayPingDirectOneSideProperty.value)
        }
      }
    }
  }

  fun getWireConnectionStateProperty() = wireConnectionStateProperty

  /**
   * Although lazy, this and the next two properties are created right away when
   * _connectionConfigProperties is built below.
   */
  private val connectionIdleTimeoutProperty by lazy { ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.connectionIdleTimeoutOption()) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionSettings.setConnectionIdleTimeout(it) }
  } }

  private val pingsIntervalProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.pingsIntervalOption()) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionSettings.setPingsInterval(it) }
    } }

  private val transportLifetimeTerminationDelayProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.transportLifetimeTerminationDelayOption()) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionSettings.setTransportLifetimeTerminationDelay(it) }
    } }

  /**
   * Default list returned by getConnectionConfigProperties; an override changes which settings
   * resetConfiguration covers.
   */
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty
  )

  open fun getConnectionConfigProperties(): Array<ConnectionConfigProperty<*>> = _connectionConfigProperties
  /**
   * Ping delay properties come first, then whatever getConnectionConfigProperties returns.
   */
  private fun get_allConfigProperties(): Array<ConnectionConfigProperty<*>> = _pingDelayProperties + getConnectionConfigProperties()

  fun getTransportSpeedStateProperty() = transportSpeedStateProperty

  /**
   * Runs in the coroutine scope of the model's lifetime, so it stops when that lifetime ends.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  init {
    // Stored values are applied before the write-back subscriptions exist, so those handlers are
    // not yet attached while loading.
    applyValuesFromState()

    subscribeStateOnPropertiesChange()

    uiThreadDelayProcessor.launchUiDelaysProcessor()

    getEnabledProperty().adviseNotNull(lifetime) {
      service<ConnectionConfigurationWidgetService>().isEnabled = it
    }

    // Each new one-side delay goes to the current session's transport only. If that transport is
    // missing, the change is logged at info level and dropped; if the service is disabled, it is
    // not applied.
    delayPingDirectOneSideProperty.advise(lifetime) { duration ->
      val transportStatus = getWireStorage()
        .findTransportStatus(ClientSessionsUtil.getCurrentSession(application).clientId)
      if (transportStatus == null) {
        logger.info(decodeString(1460775150 + 19570, 1460775150 + 8512, 71809018990224L.toInt()))
        return@advise
      }
      if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        transportStatus.delayController.setDelay(duration)
      }
    }
  }

  /**
   * The subscription follows the lifetime passed in, not the model's own. Each message sets the
   * enabled property, which the init listener then writes to the service.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      // Decoded once per listener object with its own key and mask, then used as the prefix for
      // trace lines.
      private val traceMessagePrefix = xorDecode("", 5) { position ->
        when (position % 7) {
          0 -> 105
          1 -> 124
          2 -> 43
          3 -> 98
          4 -> 86
          5 -> 125
          else -> 64
        }
      }

      override fun onStateChanged(state: Boolean) {
        logger.trace { "$traceMessagePrefix$state" }
        getEnabledProperty().set(state)
      }
    })
  }

  /**
   * Each pass launches a UI child task before waiting 500 ms, so the first update runs
   * immediately. The loop ends when the lifetime's scope is cancelled.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi(action = ConnectionConfigInternalWidgetModelStartWireStatsUpdaterClosure1x1(this@ConnectionConfigInternalWidgetModel))
        delay(500)
      }
    }
  }

  /**
   * Covers the ping delays and the connection settings, and resets only the properties whose value
   * differs from their default.
   */
  open fun resetConfiguration() {
    get_allConfigProperties().forEach {
      if (!it.isDefault()) {
        it.reset()
      }
    }
  }

  /**
   * Each duration property then mirrors its value and unit into the matching state entry.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, getComponentState().getDelayPingDirect())
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, getComponentState().getDelayPingUi())

    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, getComponentState().getConnectionIdleTimeout())
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, getComponentState().getPingsInterval())
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, getComponentState().getTransportLifetimeTerminationDelay())
  }

  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(getComponentState().getDelayPingDirect())
    delayPingUiProperty.applyStateProperty(getComponentState().getDelayPingUi())

    connectionIdleTimeoutProperty.applyStateProperty(getComponentState().getConnectionIdleTimeout())
    pingsIntervalProperty.applyStateProperty(getComponentState().getPingsInterval())
    transportLifetimeTerminationDelayProperty.applyStateProperty(getComponentState().getTransportLifetimeTerminationDelay())
  }


  /**
   * The stored number is written back as text, followed by its unit.
   */
  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(lifetime: Lifetime, stateProperty: ConnectionConfigDurationStateProperty) {
    this.subscribeOnChange(lifetime) {
      // Text that is not a whole number, such as "12.5" or an empty field, is stored as 0.
      stateProperty.value = it.value.toLongOrNull() ?: 0L
      stateProperty.unit = it.unit
    }
  }

  // From ms value to presentable delay
  private fun delayPresentation(valueMs: Int) = when {
    // Values of 1000 ms or more are shown in seconds: 1500 becomes 1.5, formatted with the decoded
    // pattern and left-padded to 5 characters. Below that, 250 becomes " 250" plus a unit suffix,
    // so 999 still shows in milliseconds.
    valueMs >= 1000 -> decodeString(-1587388770 - -31797, 1587388770 - 19067, 85816154169663L.toInt()).format(valueMs / 1000.0).padStart(5) +
                       decodeString(-1587388770 - -31799, -1587388770 - -27844, 85816154169663L.toInt())
    else -> valueMs.toString().padStart(4) + decodeString(-1587388770 - -31796, -1587388770 - -31697, 85816154169663L.toInt())
  }

  /**
   * toTransportDelay converts the chosen delay, and storing the result triggers the push to the
   * current transport.
   */
  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  /**
   * UI ping delays bypass the transport and go straight to the delay processor.
   */
  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }
}
