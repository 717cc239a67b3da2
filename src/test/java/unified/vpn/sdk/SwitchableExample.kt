/*
 * Wires the SDK by hand on Robolectric: stores alpha and beta transport configs and registers the
 * config source, factory and reader in DepsLocator. It then loads credentials for de, reads them
 * again with get, prints the reporting params, stores and restores start arguments, takes a
 * transport from the factory through start and stop, and ends with a load for jp that fails.
 * Nothing is asserted; results are only printed.
 */
package unified.vpn.sdk

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library's example: does the caller's part, then prints what the SDK answers.
 * Run it with `mvn -B test -Dtest=SwitchableExample`.
 */
@RunWith(RobolectricTestRunner::class)
class SwitchableExample {
    @Test
    fun run() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val gson = Gson()
        val prefs = context.getSharedPreferences("example", Context.MODE_PRIVATE)
        // VpnServiceStub stands in for every marker interface that the factories and sources need.
        val host = VpnServiceStub
        val configSource = UnifiedSdkConfigSource(prefs, gson)
        // Both configs name the same stub factory and stub source; only their names differ.
        configSource.update(listOf(transport("alpha"), transport("beta")), emptyList())
        val reader = SwitcherParametersReader(gson)
        val sourceFactory = SwitchableSourceFactory(context, host)
        val picker = CredsSourcePicker(configSource, sourceFactory)
        val source = SwitchableCredentialsSource(gson, prefs, configSource, reader, sourceFactory, picker, host)
        DepsLocator.instance().register(UnifiedSdkConfigSource::class.java) { configSource }
        DepsLocator.instance().register(SwitchableSourceFactory::class.java) { sourceFactory }
        DepsLocator.instance().register(SwitcherParametersReader::class.java) { reader }

        val session = SessionConfig("beta", "de", false, VpnParams.newBuilder().build())
        // No credentials, remote config or multi-config holder, and no fallback, so read gives a
        // StartConfig with fast start false.
        val extra = reader.toBundle(session, null, ClientInfo("partner-1"), "1.0", null, null, false)
        val attempt = ConnectionAttemptId("attempt-1")
        val response = source.load("de", attempt, extra).getOrThrow()
        println("load de: config=${response.config}")
        println("  customParams keys: ${response.customParams.keySet().sorted()}")
        println("  trackingData: ${response.trackingData.keySet().sorted().associateWith(response.trackingData::getString)}")
        println("get de: ${source.get("de", attempt, extra)?.config}")
        val reporting = source.getReportingParams(extra)
        println("reporting: ${reporting.keySet().sorted().associateWith(reporting::getString)}")

        // The builder leaves kill switch and captive-portal bypass off, so killSwitch prints
        // false.
        source.storeStartParams(VpnStartArguments.newBuilder().setVirtualLocation("de").setReason("m_ui").setExtra(extra).build())
        val restored = source.loadStartParams()!!
        println("restored start: location=${restored.virtualLocation}, reason=${restored.reason}, " +
            "session=${reader.read(restored.extra).sessionConfig.transport}, killSwitch=${restored.killSwitch}")

        val transport = SwitchableTransportFactory().create(context, host, host, host, host, host, host)
        transport.prepareStartVpn(extra)
        transport.startVpn(VpnServiceCredentials(response.config, response.customParams))
        println("started: ${transport.transportName}, status=${transport.connectionStatus}")
        transport.stopVpn()
        println("stopped: status=${transport.connectionStatus}")

        // The cast assumes the failure is a TrackableException; a success or any other exception
        // throws here instead of printing.
        val failure = source.load("jp", attempt, extra).exceptionOrNull() as TrackableException
        println("load jp failed: ${failure.message}, trackingData=${failure.trackingData}")
    }

    /**
     * Each config names the stub factory and stub source by full class name, because
     * createTransport and createCredentialsSource load them by reflection.
     */
    private fun transport(name: String) = TransportConfig(
        name,
        ClassSpec(EngineTransportStubFactory::class.java.name),
        ClassSpec(CredentialsServerStub::class.java.name)
    )
}
