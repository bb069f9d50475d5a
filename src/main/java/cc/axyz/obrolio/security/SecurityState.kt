/*
 * Holds the device identity, server addresses and the UI, dialog and wake-up switches as
 * process-wide state in one object, filled from the default shared preferences by loadSettings.
 * loadSettings must run before the identity fields are used: it reads the saved values and, when
 * any of device id, MAC or UUID is missing, derives all three from a hashed device fingerprint and
 * saves them. The setters write a preference first and then update the matching field, so memory
 * and storage stay in step. The trimmed UUID string is also the mask key for the two XOR
 * transforms, and the JSON builders copy the loaded fields into report and handshake objects.
 */
package cc.axyz.obrolio.security

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import cc.axyz.obrolio.rpc.model.Live2D
import cc.axyz.obrolio.tools.mcp.AgentStore
import cc.axyz.obrolio.tools.mcp.McpAgentRegistry
import cc.axyz.obrolio.utils.KeyDerivation

import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A second name for the same single object, so both names share one set of fields.
 */
typealias DeviceConfig = SecurityState

object SecurityState {
    /**
     * Identity values stay empty until loadSettings reads them from preferences or derives them;
     * deviceId then holds 64 hex characters, deviceMac six colon-separated hex pairs and
     * deviceUuid a standard UUID string.
     */
    var deviceId = ""
    var deviceMac = ""
    var deviceUuid = ""
    var deviceToken = ""
    var serverUrl = ""
    var otaUrl = ""
    // Primary and backup base URL of the vendor server (ServerUrls); placeholders until set
    var vendorUrl = "https://vendor.example"
    var vendorBackupUrl = "https://backup.vendor.example"
    var activationInfo = ""
    var continueDialog = false
    var fullDuplex = false
    var avatarRobot = ""
    var avatarUser = ""
    var appTitle = ""
    var emojiEnabled = false
    /**
     * Switches kept as AtomicBoolean are read and set through the shared instance, so callers
     * change them in place rather than assigning a new value.
     */
    val live2dEnabled = AtomicBoolean(false)
    val continuousConversation = AtomicBoolean(false)
    val screenRecording = AtomicBoolean(false)
    val wakeupOpen = AtomicBoolean(false)
    val wakeupNotify = AtomicBoolean(false)
    val wakeupSound = AtomicBoolean(true)
    var wakeupSoundIndex = 0
    val wakeupVibrate = AtomicBoolean(false)
    val dialogAutoStart = AtomicBoolean(false)
    /**
     * Cleared and refilled by loadWakeWords and turned into one string by formatWakeWords; the
     * list itself is never replaced.
     */
    val wakeWordEntries: ArrayList<WakeupWords> = ArrayList()
    var live2dModel: String = ""
    val shizukuEnabled = AtomicBoolean(false)
    var welcomeMessage = ""
    var backgroundPicture = ""
    val mcpHubEnabled = AtomicBoolean(false)
    val localServerEnabled = AtomicBoolean(false)
    var currentAgent = ""
    val activateOpen = AtomicBoolean(false)
    var activateCode = ""
    val backgroundLive2d = AtomicBoolean(false)

    // Names the callers use for the fields above
    val remoteKey get() = activateCode
    /**
     * Returns the AtomicBoolean itself, so setting it through this name changes activateOpen too.
     */
    val useRemote get() = activateOpen
    val useLocalServer get() = localServerEnabled
    val accessToken get() = deviceToken
    val clientId get() = deviceUuid
    // The floating window's switch: it shows the model over other apps (app_background_live2d)
    val shizukuFlagP get() = backgroundLive2d
    val live2DModel get() = live2dModel

    /**
     * Replaces each byte, from the last to the first, with itself XOR its left neighbour XOR a
     * mask byte XOR its right neighbour; the right neighbour has already been changed and the left
     * one not yet. At the edges 0x7F stands in for the left neighbour and 0x3F for the right one,
     * and the mask byte is mask[i % mask.size]. Running xorMaskForward on the output gives back
     * the input, and the other way round. For a single byte b both give b XOR 0x40 XOR mask[0],
     * since 0x7F XOR 0x3F is 0x40.
     */
    fun xorMaskBackward(input: ByteArray): ByteArray {
        val result = input.copyOf()
        // The trimmed deviceUuid must not be empty, since i % mask.size would then divide by zero.
        val mask = deviceUuid.trim().toByteArray()
        for (i in result.indices.reversed()) {
            val left = if (i > 0) result[i - 1] else 0x7F.toByte()
            val right = if (i < result.size - 1) result[i + 1] else 0x3F.toByte()
            result[i] =
                (result[i].toInt() xor left.toInt() xor mask[i % mask.size].toInt() xor right.toInt()).toByte()
        }
        return result
    }

    /**
     * Same step as xorMaskBackward but run from the first byte to the last, so the left neighbour
     * is already changed and the right one not yet; this order is what lets each of the two
     * functions undo the other.
     */
    fun xorMaskForward(input: ByteArray): ByteArray {
        val result = input.copyOf()
        val mask = deviceUuid.trim().toByteArray()
        for (i in result.indices) {
            val left = if (i > 0) result[i - 1] else 0x7F.toByte()
            val right = if (i < result.size - 1) result[i + 1] else 0x3F.toByte()
            result[i] =
                (result[i].toInt() xor left.toInt() xor mask[i % mask.size].toInt() xor right.toInt()).toByte()
        }
        return result
    }

    // Hashes build properties and the Android ID into a stable device fingerprint
    fun deriveFingerprint(input: ContextWrapper): ByteArray {
        // Build fields are joined with "#" and hashed to 64 hex characters.
        val buildInfo = sha256Hex(
            listOf(
                android.os.Build.MANUFACTURER,
                android.os.Build.BOARD,
                android.os.Build.BRAND,
                android.os.Build.HARDWARE,
                android.os.Build.PRODUCT,
                android.os.Build.DEVICE,
                android.os.Build.TAGS,
                android.os.Build.TYPE,
                android.os.Build.SUPPORTED_ABIS.joinToString(",")
            ).joinToString("#")
        )
        val androidId = android.provider.Settings.Secure.getString(
            input.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
        // listOfNotNull drops any null version field before the join, so a missing field shortens
        // the joined text instead of adding "null".
        val versionInfo = sha256Hex(
            listOfNotNull(
                android.os.Build.VERSION.RELEASE,
                android.os.Build.VERSION.INCREMENTAL,
                android.os.Build.TIME.toString(),
                android.os.Build.FINGERPRINT
            ).joinToString("%")
        )
        // A null Android ID is replaced by a fixed placeholder, so the result is always a 32-byte
        // SHA-256 digest of the "|"-joined parts.
        val fingerprint = listOf(buildInfo, androidId ?: "null_android_id", versionInfo).joinToString("|")
        return sha256Bytes(fingerprint)
    }

    /**
     * Builds one JSON object with the sections config (the loaded identity and server fields),
     * hardware, android_id, characteristics (OS build details) and build_config; the version
     * values in build_config are fixed literals in this method.
     */
    fun buildDeviceReport(input: Context): JSONObject {
        val root = JSONObject()
        val config = JSONObject()
        config.put("device_id", deviceId)
        config.put("device_mac", deviceMac)
        config.put("device_uuid", deviceUuid)
        config.put("device_token", deviceToken)
        config.put("device_url", serverUrl)
        config.put("device_ota_url", otaUrl)
        config.put("device_activation_info", activationInfo)
        config.put("device_continue_dialog", continueDialog)
        config.put("device_full_duplex", fullDuplex)
        root.put("config", config)
        val hardware = JSONObject()
        hardware.put("model", android.os.Build.MODEL)
        hardware.put("manufacturer", android.os.Build.MANUFACTURER)
        hardware.put("board", android.os.Build.BOARD)
        hardware.put("brand", android.os.Build.BRAND)
        hardware.put("hardware", android.os.Build.HARDWARE)
        hardware.put("product", android.os.Build.PRODUCT)
        hardware.put("device", android.os.Build.DEVICE)
        hardware.put("tags", android.os.Build.TAGS)
        hardware.put("type", android.os.Build.TYPE)
        hardware.put("supported_abis", android.os.Build.SUPPORTED_ABIS.joinToString(","))
        root.put("hardware", hardware)
        val androidId = android.provider.Settings.Secure.getString(
            input.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
        root.put("android_id", androidId ?: "null_android_id")
        val build = JSONObject()
        build.put("release", android.os.Build.VERSION.RELEASE)
        build.put("sdk_int", android.os.Build.VERSION.SDK_INT)
        build.put("incremental", android.os.Build.VERSION.INCREMENTAL)
        build.put("time", android.os.Build.TIME.toString())
        build.put("fingerprint", android.os.Build.FINGERPRINT)
        build.put("security_patch", android.os.Build.VERSION.SECURITY_PATCH)
        root.put("characteristics", build)
        val version = JSONObject()
        version.put("version_name", "3.0.0.2")
        version.put("version_code", 20)
        version.put("application_id", "cc.axyz.obrolio")
        version.put("build_type", "release")
        version.put("debug", false)
        root.put("build_config", version)
        return root
    }

    @Throws(JSONException::class)
    fun buildHandshakeJson(): JSONObject {
        val check = JSONObject()
        check.put("device_id", deviceId)
        check.put("device_mac", deviceMac)
        check.put("device_uuid", deviceUuid)
        check.put("device_version", "3.0.0.2")
        check.put("version_code", 20)
        check.put("application_id", "cc.axyz.obrolio")
        check.put("build_type", "release")
        check.put("debug", false)
        check.put("timestamp", System.currentTimeMillis())
        return check
    }

    fun formatWakeWords(): String {
        val requests = StringBuilder()
        for (wakeWord in wakeWordEntries) {
            requests.append(wakeWord.tokens).append(" ")
            if (wakeWord.boostScore != -1.0f) {
                requests.append(":").append(wakeWord.boostScore).append(" ")
            }
            if (wakeWord.triggeringThreshold != -1.0f) {
                requests.append("#").append(wakeWord.triggeringThreshold).append(" ")
            }
            requests.append("@").append(wakeWord.keyword).append("/")
        }
        // Drops the trailing "/" after the last entry; an empty list gives an empty string.
        if (requests.length > 0) {
            requests.deleteCharAt(requests.length - 1)
        }
        return requests.toString()
    }

    fun loadSettings(input: ContextWrapper) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(input)
        // The three identity keys are read only when present, so a missing key leaves the field as
        // it is; the keys below are always read, with a default.
        if (preferences.contains("device_id")) {
            deviceId = preferences.getString("device_id", "")!!
        }
        if (preferences.contains("device_mac")) {
            deviceMac = preferences.getString("device_mac", "")!!
        }
        if (preferences.contains("device_uuid")) {
            deviceUuid = preferences.getString("device_uuid", "")!!
        }
        deviceToken = preferences.getString("auth_token", "test-token")!!
        serverUrl = preferences.getString("server_address", "wss://api.tenclass.net/obrolio/v1/")!!
        otaUrl = preferences.getString("ota_server_address", "https://api.tenclass.net/obrolio/ota/")!!
        vendorUrl = preferences.getString("vendor_server_address", vendorUrl)!!
        vendorBackupUrl = preferences.getString("vendor_backup_server_address", vendorBackupUrl)!!
        activationInfo = preferences.getString("activation_info", "")!!
        continueDialog = preferences.getBoolean("dialog_continue", true)
        fullDuplex = preferences.getBoolean("dialog_full_duplex", false)
        avatarRobot = preferences.getString("avatar_robot", "")!!
        avatarUser = preferences.getString("avatar_user", "")!!
        appTitle = preferences.getString("app_title", "小智AI🤖")!!
        emojiEnabled = preferences.getBoolean("app_emoji", true)
        live2dEnabled.set(preferences.getBoolean("app_live2d", false))
        dialogAutoStart.set(preferences.getBoolean("dialog_auto_start", false))
        live2dModel = preferences.getString("live2d_model", "")!!
        shizukuEnabled.set(preferences.getBoolean("app_shizuku", false))
        mcpHubEnabled.set(preferences.getBoolean("app_mcp_hub", false))
        localServerEnabled.set(preferences.getBoolean("app_obrolio_local_server", false))
        welcomeMessage = preferences.getString("app_welcome_msg", "你好！我是{name}，你想和我聊些什么呢？😊")!!
        backgroundPicture = preferences.getString("app_background_picture", "")!!
        backgroundLive2d.set(preferences.getBoolean("app_background_live2d", false))
        // Runs after live2dModel is read, so the model switch uses the saved name, which may be
        // empty.
        Live2D.switchModel(live2dModel)
        wakeupOpen.set(preferences.getBoolean("dialog_wakeup_open", false))
        wakeupOpen.toString()
        // Every call replaces any wake words loaded before.
        // The words typed in the settings (dialog_wakeup_words) replace the built-in one.
        val tokens = JSONArray(preferences.getString("dialog_wakeup_words", null) ?: "[{\"keyword\":\"你好小智\",\"original_phrase\":\"你好小智\",\"tokens\":\"n ǐ h ǎo x iǎo zh ì\"}]")
        loadWakeWords(tokens)
        loadWakeupSettings(input, preferences)
        currentAgent = preferences.getString("device_current_agent", "💃 搞笑女友")!!
        val selectedAgents = McpAgentRegistry.agents
        AgentStore.findAgent(currentAgent)?.prompt
        activateCode = preferences.getString("app_activate", "")!!
        activateOpen.set(preferences.getBoolean("app_activate_open", false))
        // When all three identity fields are already set, nothing is derived or written again.
        val random = deviceId.length > 0 && deviceMac.length > 0 && deviceUuid.length > 0
        if (random) {
            return
        }
        // If fingerprinting throws, a hash of the current time and a random long is used instead,
        // so identity values made this way will differ on the next derivation.
        val fingerprint: ByteArray = try {
            deriveFingerprint(input)
        } catch (exception: Exception) {
            sha256Bytes("" + System.currentTimeMillis() + SecureRandom().nextLong())
        }
        // Six derived bytes are joined as lowercase hex pairs, such as "0a:1b:2c:3d:4e:5f".
        val mac = KeyDerivation.deriveKey(6, fingerprint).joinToString(":", transform = HexByteFormatter)
        val uuidBytes = KeyDerivation.deriveKey(16, fingerprint)
        // Set the UUID version 4 and variant bits
        uuidBytes[6] = ((uuidBytes[6].toInt() and 15) or 64).toByte()
        uuidBytes[8] = ((uuidBytes[8].toInt() and 63) or 128).toByte()
        // ByteBuffer reads big-endian by default, so bytes 0 to 7 become the most significant long
        // and bytes 8 to 15 the least significant one.
        val uuidLongValues = ByteBuffer.wrap(uuidBytes)
        val uuid = UUID(uuidLongValues.getLong(), uuidLongValues.getLong()).toString()
        val hexValue = StringBuilder()
        fingerprint.indices.forEach {
            hexValue.append(String.format("%02x", fingerprint[it]))
        }
        // The device id is the full 32-byte fingerprint written as 64 hex characters.
        val id = hexValue.toString()
        // All three values are written together, even if only one was missing, and apply() writes
        // them in the background.
        preferences.edit().putString("device_id", id).apply()
        preferences.edit().putString("device_mac", mac).apply()
        preferences.edit().putString("device_uuid", uuid).apply()
        deviceId = id
        deviceMac = mac
        deviceUuid = uuid
    }

    /**
     * An empty name turns Live2D off and clears the saved model; a non-empty name is taken only if
     * filesDir/live2d/<name> exists, and otherwise nothing changes.
     */
    fun setLive2DModel(input: Context, value: String) {
        if (value.isEmpty()) {
            setLive2DEnabled(input, false)
            val preferences = PreferenceManager.getDefaultSharedPreferences(input)
            preferences.edit().remove("live2d_model").apply()
            live2dModel = ""
        } else if (File(input.filesDir, "live2d/$value").exists()) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(input)
            preferences.edit().putString("live2d_model", value).apply()
            live2dModel = value
            Live2D.switchModel(live2dModel)
        }
    }

    /**
     * Saves the agent name and then updates the field; the name is not checked against AgentStore
     * before it is saved.
     */
    fun setCurrentAgent(input: ContextWrapper, value: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(input)
        preferences.edit().putString("device_current_agent", value).apply()
        currentAgent = value
        val selectedAgents = McpAgentRegistry.agents
        AgentStore.findAgent(currentAgent)?.prompt
    }

    /**
     * Writes the preference and then sets the shared flag, so the value read later by loadSettings
     * matches memory.
     */
    fun setLive2DEnabled(input: Context, enabled: Boolean) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(input)
        preferences.edit().putBoolean("app_live2d", enabled).apply()
        live2dEnabled.set(enabled)
    }

    /**
     * Hashes the string's UTF-8 bytes and returns the 32-byte SHA-256 digest.
     */
    fun sha256Bytes(value: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())

    /**
     * Same digest as sha256Bytes, written as 64 lowercase hex characters.
     */
    fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        val result = StringBuilder()
        digest.indices.forEach {
            result.append(String.format("%02x", digest[it]))
        }
        return result.toString()
    }

    /**
     * A null preferences argument falls back to the default shared preferences; notify and sound
     * default to on, vibrate to off and the sound index to 0.
     */
    fun loadWakeupSettings(input: Context, value: SharedPreferences?) {
        val preferences = value ?: PreferenceManager.getDefaultSharedPreferences(input)
        wakeupNotify.set(preferences.getBoolean("dialog_wakeup_notify", true))
        wakeupSound.set(preferences.getBoolean("dialog_wakeup_sound", true))
        wakeupVibrate.set(preferences.getBoolean("dialog_wakeup_vibrate", false))
        wakeupSoundIndex = preferences.getInt("dialog_wakeup_sound_index", 0)
        wakeupNotify.toString()
        wakeupSound.toString()
        wakeupVibrate.toString()
    }

    /**
     * The old entries are cleared first. An item without keyword, original_phrase or tokens throws
     * JSONException, which is caught here, so items read before it stay in the list and the later
     * ones are skipped. A missing boost_score defaults to 2.0, and a missing triggering_threshold
     * defaults to -1.0, which formatWakeWords leaves out.
     */
    fun loadWakeWords(value: JSONArray) {
        wakeWordEntries.clear()
        try {
            for (index in 0 until value.length()) {
                val item = value.getJSONObject(index)
                wakeWordEntries.add(
                    WakeupWords(
                        item.getString("keyword"),
                        item.getString("original_phrase"),
                        item.getString("tokens"),
                        item.optDouble("boost_score", 2.0).toFloat(),
                        item.optDouble("triggering_threshold", -1.0).toFloat()
                    )
                )
            }
        } catch (exception: JSONException) {
            exception.printStackTrace()
        }
    }
}
