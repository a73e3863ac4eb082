/*
 * Collects device diagnostics as nested maps of plain values: network, interface, power, wireless,
 * kernel-table and error details. Most sections run inside capture, so an exception in one section
 * becomes an "unavailable" marker while the rest of the map is still filled. snapshot combines the
 * connectivity, interface and power sections with wirelessSnapshot, and p2pInterfacesSnapshot
 * reuses interfaceSnapshot for each matching interface. kernelSnapshot reads /proc tables through
 * readBounded, and failure turns a throwable into a category plus a cause chain. The object holds
 * no mutable state, so calls can be made in any order.
 */
package com.telvator.bdpr.instrument.internal

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.system.ErrnoException
import java.io.File
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.util.Collections

/** EvNetworkDiagnostics captures local network, power and wireless evidence. */
internal object EvNetworkDiagnostics {
    /**
     * The final plus merges in the wirelessSnapshot keys. None of them collide with the keys here,
     * so no entry is overwritten. The target, sdkInt and targetSdk entries are not wrapped in
     * capture.
     */
    fun snapshot(context: Context, target: String?): Map<String, Any?> = mapOf(
        "target" to target,
        "androidNetworks" to capture {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Resolving the target happens inside the androidNetworks capture. If getByName
            // throws, for example because a hostname cannot be resolved, the whole androidNetworks
            // section becomes an unavailable marker rather than a list.
            val targetAddress = target?.let(InetAddress::getByName)
            // Only the first eight networks, in the order ConnectivityManager reports them, are
            // described. The nested lists are cut the same way to keep the output size bounded.
            manager.allNetworks.take(8).map { network ->
                val properties = manager.getLinkProperties(network)
                val capabilities = manager.getNetworkCapabilities(network)
                mapOf(
                    "network" to network.toString(),
                    "active" to (network == manager.activeNetwork),
                    "processBound" to (network == manager.boundNetworkForProcess),
                    "interface" to properties?.interfaceName,
                    "addresses" to properties?.linkAddresses?.take(8)?.map { it.toString() },
                    "routes" to properties?.routes?.take(8)?.map { route ->
                        mapOf(
                            "route" to route.toString(),
                            "matchesTarget" to (targetAddress != null && route.matches(targetAddress)),
                        )
                    },
                    "dns" to properties?.dnsServers?.take(4)?.map { it.hostAddress },
                    "hasProxy" to (properties?.httpProxy != null),
                    "wifi" to capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    "cellular" to capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                    "vpn" to capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    "internet" to capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    "validated" to capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                )
            }
        },
        "interfaces" to capture {
            // Reports at most sixteen interfaces. isUp and mtu each have their own capture, so a
            // SocketException from one field leaves the name and addresses of that interface
            // intact.
            Collections.list(NetworkInterface.getNetworkInterfaces()).take(16).map { networkInterface ->
                mapOf(
                    "name" to networkInterface.name,
                    "up" to capture { networkInterface.isUp },
                    "mtu" to capture { networkInterface.mtu },
                    "addresses" to networkInterface.interfaceAddresses.take(8).map {
                        "${it.address.hostAddress}/${it.networkPrefixLength.toInt()}"
                    },
                )
            }
        },
        "power" to capture {
            // The battery-optimization check asks only about this app's own package name.
            val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            mapOf(
                "interactive" to manager.isInteractive,
                "powerSave" to manager.isPowerSaveMode,
                "deviceIdle" to manager.isDeviceIdleMode,
                "batteryOptimizationIgnored" to
                    manager.isIgnoringBatteryOptimizations(context.packageName),
            )
        },
        "sdkInt" to Build.VERSION.SDK_INT,
        "targetSdk" to context.applicationInfo.targetSdkVersion,
    ) + wirelessSnapshot(context)

    /**
     * Returns three possible shapes. A null or blank name gives just the name, the timestamp and a
     * marker. An unknown name gives present=false with an empty ipv4 list. A found interface gives
     * present=true with captured up and ipv4 values.
     */
    fun interfaceSnapshot(name: String?): Map<String, Any?> = buildMap {
        put("name", name)
        put("observedAtElapsedMs", SystemClock.elapsedRealtime())
        if (name.isNullOrBlank()) {
            put("unavailable", "interface_name_unknown")
            return@buildMap
        }
        try {
            val networkInterface = NetworkInterface.getByName(name)
            if (networkInterface == null) {
                put("present", false)
                put("up", false)
                put("ipv4", emptyList<String>())
                return@buildMap
            }
            put("present", true)
            // The elapsedRealtime timestamp put above lets this result be ordered against other
            // snapshots taken on the same boot clock.
            put("up", capture { networkInterface.isUp })
            put("ipv4", capture {
                Collections.list(networkInterface.inetAddresses)
                    .filterIsInstance<Inet4Address>()
                    .filterNot { it.isLoopbackAddress || it.isLinkLocalAddress }
                    .map { it.hostAddress }
            })
        } catch (e: Exception) {
            // Errors from getByName land here as a 400-character-bounded marker, after whatever
            // entries were already put.
            put("unavailable", "${e.javaClass.simpleName}: ${e.message}".take(400))
        }
    }

    /**
     * Selects interfaces whose name contains "p2p" in any letter case and takes the first eight.
     * Each entry therefore has the interfaceSnapshot shape, and any failure while enumerating
     * turns the whole list into one marker.
     */
    fun p2pInterfacesSnapshot(): Any? = capture {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.name.contains("p2p", ignoreCase = true) }
            .take(8)
            .map { interfaceSnapshot(it.name) }
    }

    /**
     * Observe ordinary Wi-Fi separately from a Wi-Fi Direct link.
     *
     * Wi-Fi Direct is a P2P reachability hypothesis and is deliberately not signal strength. The
     * regular Wi-Fi section is a nearby correlation signal and never a claim that P2P used it.
     */
    fun wirelessSnapshot(context: Context): Map<String, Any?> = mapOf(
        "wirelessObservedAtElapsedMs" to SystemClock.elapsedRealtime(),
        "ordinaryWifi" to capture {
            // The as? cast turns a missing or mismatched service into a marker instead of a
            // ClassCastException.
            val manager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return@capture mapOf("unavailable" to "wifi_service_missing")
            val info = manager.connectionInfo
            // A frequency of zero or below is treated as absent. frequencyMhz then becomes null,
            // and unavailable explains why, while band and channel resolve to null through their
            // helpers. RSSI is kept only in -126..0, so -127 becomes null. A negative link speed
            // also becomes null.
            mapOf(
                "enabled" to manager.isWifiEnabled,
                "source" to "WifiManager.connectionInfo",
                "signalScope" to "ordinary_wifi_not_p2p",
                "supplicantState" to info?.supplicantState?.name,
                "frequencyMhz" to info?.frequency?.takeIf { it > 0 },
                "band" to info?.let { wifiBand(it.frequency) },
                "channel" to info?.let { wifiChannel(it.frequency) },
                "rssiDbm" to info?.rssi?.takeIf { it >= -126 && it < 1 },
                "linkSpeedMbps" to info?.linkSpeed?.takeIf { it >= 0 },
                "unavailable" to if (info == null || info.frequency <= 0)
                    "wifi_info_missing_or_redacted" else null,
            )
        },
        "bluetooth" to capture {
            // From Android S onward the runtime permission is BLUETOOTH_CONNECT. Older releases
            // use the install-time BLUETOOTH permission.
            val requiredPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                "android.permission.BLUETOOTH_CONNECT"
            } else {
                "android.permission.BLUETOOTH"
            }
            // The permission is checked before the adapter is touched, so a denial is reported
            // with the permission name instead of as a SecurityException marker.
            if (context.checkSelfPermission(requiredPermission) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                return@capture mapOf(
                    "unavailable" to "permission_denied",
                    "requiredPermission" to requiredPermission,
                )
            }
            // A missing BluetoothManager and a null adapter both end up as adapter_not_supported.
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = manager?.adapter
                ?: return@capture mapOf("unavailable" to "adapter_not_supported")
            mapOf(
                "enabled" to adapter.isEnabled,
                "adapterState" to adapter.state,
                "a2dpConnectionState" to capture {
                    // Each profile query has its own capture, so one failing profile still leaves
                    // the other profile and the adapter state recorded.
                    adapter.getProfileConnectionState(BluetoothProfile.A2DP)
                },
                "headsetConnectionState" to capture {
                    adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                },
            )
        },
        "audio" to capture {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return@capture mapOf("unavailable" to "audio_service_missing")
            // In bluetoothOutputAvailable, && binds tighter than ||. A2DP and SCO outputs count on
            // every SDK, while BLE headset and speaker types count only on S and later.
            mapOf(
                "musicActive" to audio.isMusicActive,
                "mode" to audio.mode,
                "bluetoothA2dpOn" to audio.isBluetoothA2dpOn,
                "bluetoothScoOn" to audio.isBluetoothScoOn,
                "outputDeviceTypes" to audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .map { it.type }.distinct(),
                "bluetoothOutputAvailable" to audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { output ->
                    output.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        output.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        (output.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                            output.type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
                },
                "note" to "Available outputs and audio focus do not prove another app paused or its active route.",
            )
        },
    )

    /**
     * Maps a frequency in MHz to its band label. For example, 2437 gives 2.4GHz and 5180 gives
     * 5GHz. Gaps such as 5900 or 7200 give null.
     */
    internal fun wifiBand(frequency: Int): String? = when {
        frequency in 2400..2500 -> "2.4GHz"
        frequency in 4900..5895 -> "5GHz"
        frequency in 5925..7125 -> "6GHz"
        frequency in 58320..70200 -> "60GHz"
        else -> null
    }

    /**
     * Converts a channel centre frequency in MHz to a channel number. Frequencies that are off the
     * 5 MHz grid return null, for example 2413. Examples: 2437 gives (2437-2407)/5 = 6, 4920 gives
     * 184, 5180 gives 36, 5955 gives 1, and 60480 gives (60480-58320)/2160+1 = 2.
     */
    internal fun wifiChannel(frequency: Int): Int? = when (frequency) {
        in 2412..2472 -> if ((frequency - 2407) % 5 == 0) (frequency - 2407) / 5 else null
        // 2484 does not fit the 5 MHz formula used for the other 2.4 GHz channels, so it is mapped
        // to 14 explicitly.
        2484 -> 14
        in 4910..4980 -> if (frequency % 5 == 0) (frequency - 4000) / 5 else null
        in 5000..5895 -> if (frequency % 5 == 0) (frequency - 5000) / 5 else null
        in 5955..7115 -> if ((frequency - 5950) % 5 == 0) (frequency - 5950) / 5 else null
        // 5935 sits below the 5955..7115 range, so it gets its own branch returning channel 2.
        5935 -> 2
        in 58320..70200 -> if ((frequency - 58320) % 2160 == 0) (frequency - 58320) / 2160 + 1 else null
        else -> null
    }

    /**
     * The ARP lines kept are the header line (index 0) and any line whose first space-delimited
     * field equals the target text exactly. No name resolution is done, and a null target keeps
     * only the header.
     */
    fun kernelSnapshot(target: String?): Map<String, Any?> = mapOf(
        "ipv4Routes" to capture {
            readBounded("/proc/net/route")
        },
        "targetArp" to capture {
            readBounded("/proc/net/arp").lineSequence().filterIndexed { index, line ->
                index == 0 || (target != null &&
                    line.trim().substringBefore(' ') == target)
            }.joinToString("\n")
        },
        "note" to "Source-address binding alone does not prove egress interface. Android may deny kernel tables.",
    )

    /**
     * The exception chain follows cause links and stops at a null cause or a throwable that is its
     * own cause, keeping at most six entries. errno is filled only for ErrnoException, and other
     * types get null.
     */
    fun failure(error: Throwable): Map<String, Any?> = mapOf(
        "errorCategory" to when (error) {
            is SocketTimeoutException -> "TIMEOUT"
            is NoRouteToHostException -> "NO_ROUTE"
            is ConnectException -> "CONNECT_ERROR"
            is SecurityException -> "PERMISSION"
            else -> error.javaClass.simpleName
        },
        "exceptionChain" to generateSequence(error) { throwable ->
            throwable.cause?.takeIf { it !== throwable }
        }.take(6).map { throwable ->
            mapOf(
                "type" to throwable.javaClass.name,
                "message" to throwable.message?.take(1000),
                "errno" to (throwable as? ErrnoException)?.errno,
            )
        }.toList(),
    )

    /**
     * Reads whole lines, each cut to 512 characters, until the text reaches 6000 characters. use
     * closes the reader even if reading throws.
     */
    private fun readBounded(path: String): String =
        File(path).bufferedReader().use { reader ->
            val builder = StringBuilder()
            while (builder.length < 6000) {
                val line = reader.readLine() ?: break
                builder.appendLine(line.take(512))
            }
            // The last appended line can overshoot the limit. For example, 5900 characters plus a
            // 513-character line gives 6413, which this trims back to 6000.
            builder.toString().take(6000)
        }

    /**
     * runCatching catches any Throwable from the block. Callers receive either the block's value
     * or a map whose only key is "unavailable", holding the class name and message cut to 400
     * characters.
     */
    private fun capture(block: () -> Any?): Any? = runCatching(block)
        .getOrElse { mapOf("unavailable" to "${it.javaClass.simpleName}: ${it.message}".take(400)) }
}
