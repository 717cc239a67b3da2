/*
 * Robolectric tests of SwitchableCredentialsSource and of the transport from
 * SwitchableTransportFactory, wired as the example is, over prefs holding alpha and beta configs.
 * They check a load's config, customParams and tracking tags, and that preload and get reach one
 * source. They also cover the reporting params, the start-argument parcel round trip and its
 * rebuild from the last start, and trackable failures. Further tests check which remote config
 * version each kind of start asks for, and how the transport picks, reuses and drops its inner
 * transport.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SwitchableTest {
    private val context = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    private val prefs = context.getSharedPreferences("test", 0)
    private val configSource = UnifiedSdkConfigSource(prefs, gson)
    private val reader = SwitcherParametersReader(gson)
    private val sourceFactory = SwitchableSourceFactory(context, VpnServiceStub)
    private val source = SwitchableCredentialsSource(
        gson, prefs, configSource, reader, sourceFactory, CredsSourcePicker(configSource, sourceFactory), VpnServiceStub
    )
    private val attempt = ConnectionAttemptId("a1")

    /**
     * Runs for every test, since JUnit makes a new instance per test method; it resets the stored
     * configs to alpha and beta and registers the three shared objects again.
     */
    init {
        configSource.update(listOf(config("alpha"), config("beta")), emptyList())
        DepsLocator.instance().register(UnifiedSdkConfigSource::class.java) { configSource }
        DepsLocator.instance().register(SwitchableSourceFactory::class.java) { sourceFactory }
        DepsLocator.instance().register(SwitcherParametersReader::class.java) { reader }
    }

    /**
     * The factory can be set to a class name that doesn't exist, so that transport creation fails.
     */
    private fun config(name: String, factory: String = EngineTransportStubFactory::class.java.name) =
        TransportConfig(name, ClassSpec(factory), ClassSpec(CredentialsServerStub::class.java.name))

    /**
     * The defaults give a beta session at de with remote config on; fast start is absent, so read
     * gives false.
     */
    private fun extra(transport: String = "beta", location: String = "de", disableRemote: Boolean = false) =
        reader.toBundle(
            SessionConfig(transport, location, disableRemote, VpnParams.newBuilder().build()),
            null, ClientInfo("carrier-1"), "1.0", null, null, false
        )

    private fun load(location: String, extra: Bundle = extra(), id: ConnectionAttemptId = attempt) =
        runBlocking { source.load(location, id, extra) }

    private fun tracking(bundle: Bundle) = bundle.keySet().associateWith(bundle::getString)

    private fun failure(result: Result<*>) = result.exceptionOrNull() as TrackableException

    private fun newTransport() = VpnServiceStub.let {
        SwitchableTransportFactory().create(context, it, it, it, it, it, it) as SwitchableTransport
    }

    /**
     * Carries customParams along, where transportConfig finds the chosen TransportConfig JSON.
     */
    private fun credentials(response: CredentialsResponse) = VpnServiceCredentials(response.config, response.customParams)

    @Test
    fun loadTagsResponseAndSavesTransport() {
        val extra = extra()
        val response = load("de", extra).getOrThrow()
        // The expected config holds the location and the session's carrier id.
        assertEquals("server=de;carrier=carrier-1", response.config)
        // customParams must hold the whole StartConfig as JSON, built with the same Gson so the
        // field order matches.
        assertEquals(gson.toJson(reader.read(extra)), response.customParams.getString("key:transport:factories"))
        assertEquals(config("beta"), reader.transportConfig(credentials(response)))
        val expected = mapOf("parent_caid" to "a1", "server_protocol" to "beta", "partner_carrier" to "carrier-1", "vl_code" to "de")
        assertEquals(expected, tracking(response.trackingData))
        assertEquals("beta", prefs.getString(SwitchableCredentialsSource.PREF_LAST_TRANSPORT, null))
        // the code comes from the session's location, not the one asked for
        assertEquals("OPT", load("us", extra(location = "")).getOrThrow().trackingData.getString("vl_code"))
    }

    @Test
    fun preloadThenGetReachTheSameSource() {
        assertNull(source.get("us", attempt, extra()))
        source.preloadCredentials("us", extra())
        // Same location as the preload, so get now returns the preloaded credentials.
        assertEquals("server=us;carrier=carrier-1", source.get("us", attempt, extra())?.config)
    }

    @Test
    fun reportingParams() {
        // getReportingParams gets only a bundle, so the expected map has just the protocol and
        // carrier tags.
        val params = source.getReportingParams(extra(transport = "alpha"))
        assertEquals(mapOf("server_protocol" to "alpha", "partner_carrier" to "carrier-1"), tracking(params))
    }

    @Test
    fun startParamsRoundTrip() = runBlocking {
        // Every field gets a non-default value, including both flags that the Builder can't set.
        source.storeStartParams(VpnStartArguments("de", "m_ui", AppPolicy(2, listOf("a", "b")), extra(), true, true))
        val args = source.loadStartParams()!!
        assertEquals(listOf("de", "m_ui", 2, listOf("a", "b"), true, true),
            listOf(args.virtualLocation, args.reason, args.appPolicy.policy, args.appPolicy.apps, args.killSwitch, args.bypassCaptivePortal))
        // The extras are compared through read and JSON, since Bundle has no value equality.
        assertEquals(gson.toJson(reader.read(extra())), gson.toJson(reader.read(args.extra)))
    }

    @Test
    fun loadStartParamsRebuildsFromLastStartWhenMissingOrUnreadable() = runBlocking {
        val last = SessionConfig("alpha", "us", true, VpnParams.newBuilder().build())
        configSource.storeLastStart(last, ClientInfo("carrier-2"))
        // Both a missing entry and text that isn't a parcel must fall back; putString with null
        // removes the key.
        for (stored in listOf(null, "not a parcel")) {
            prefs.edit().putString("key:last_start_params:2", stored).commit()
            val args = source.loadStartParams()!!
            // The rebuilt arguments have a blank location, reason m_ui and policy 0, the forAll
            // code.
            assertEquals(listOf("", "m_ui", 0), listOf(args.virtualLocation, args.reason, args.appPolicy.policy))
            val start = reader.read(args.extra)
            assertEquals(listOf(gson.toJson(last), ClientInfo("carrier-2")), listOf(gson.toJson(start.sessionConfig), start.clientInfo))
        }
    }

    @Test
    fun failuresComeBackTrackable() {
        val extra = extra().apply { putString(SwitchableCredentialsSource.EXTRA_TRANSPORT_ID, "asked") }
        // the tags set for the chosen source stay
        val unserved = failure(load("jp", extra))
        // No vl_code is expected for the unserved jp load.
        assertEquals(mapOf("parent_caid" to "a1", "server_protocol" to "beta", "partner_carrier" to "carrier-1"), unserved.trackingData)

        configSource.update(listOf(config("beta")), listOf(RejectingPatcher::class.java.name))
        val rejected = failure(load("de", extra))
        // The patcher's exception sits two causes deep inside the TrackableException.
        assertEquals("rejected", rejected.cause?.cause?.message)
        // In this case no attempt id is tagged, the preset transport id is reported, and the
        // carrier tag is blank.
        assertEquals(mapOf("server_protocol" to "asked", "partner_carrier" to ""), rejected.trackingData)

        configSource.update(listOf(TransportConfig("gamma", ClassSpec("x"), ClassSpec("no.such.Source"))), emptyList())
        val sourceless = failure(load("de", extra(transport = "gamma")))
        assertTrue(sourceless.cause is InvalidTransportException)
        assertEquals(mapOf("parent_caid" to "a1", "server_protocol" to "gamma", "partner_carrier" to "carrier-1"), sourceless.trackingData)
    }

    @Test
    fun remoteConfigAskedByStartKind() {
        // Records each requested version in order; the loader returns no config.
        val asked = mutableListOf<Long>()
        DepsLocator.instance().register(RemoteConfigLoader::class.java) {
            object : RemoteConfigLoader {
                override suspend fun loadConfigSuspend(requestedVersion: Long) = null.also { asked += requestedVersion }
            }
        }
        // With remote config disabled, the loader must not be asked at all.
        load("de", extra(disableRemote = true))
        load("de")
        val fast = extra().apply { putBoolean(SwitcherParametersReader.KEY_FAST_START, true) }
        // a fast start keeps the session's first attempt id
        val response = load("de", fast, ConnectionAttemptId("a2")).getOrThrow()
        // Exactly two requests: 0 for the plain start, then the max TTL for the fast start.
        assertEquals(listOf(0L, RemoteConfigRepository.CONFIG_MAX_TTL), asked)
        assertEquals("a1", response.trackingData.getString("parent_caid"))
    }

    @Test
    fun transportFromFactoryStartsWhatCredentialsName() {
        val transport = newTransport()
        // Preparing from a beta bundle makes the inner transport before any credentials arrive.
        transport.prepareStartVpn(extra())
        val prepared = transport.currentTransport
        transport.startVpn(credentials(load("de").getOrThrow()))
        // Credentials that name the same beta config keep the prepared inner transport instead of
        // making a new one.
        assertSame(prepared, transport.currentTransport)
        assertEquals("engine-stub[server=de;carrier=carrier-1]", transport.transportName)
        assertEquals(ConnectionStatus("CONNECTED server=de;carrier=carrier-1"), transport.connectionStatus)
    }

    @Test
    fun stopAndQueriesWithAndWithoutTransport() {
        // A fresh transport with no inner one reports its own class name, an empty status and an
        // empty version.
        val transport = newTransport()
        transport.stopVpn()
        assertEquals(listOf(SwitchableTransport::class.java.name, ConnectionStatus.empty(), ""),
            listOf(transport.transportName, transport.connectionStatus, transport.version()))
        transport.startVpn(credentials(load("de").getOrThrow()))
        transport.stopVpn()
        // After stop the inner transport stays, so the name is the stub's and the status is IDLE.
        assertEquals(listOf("engine-stub", ConnectionStatus("IDLE")), listOf(transport.transportName, transport.connectionStatus))
    }

    @Test
    fun seenNameReusesTransportAndFailedFactoryDisconnects() {
        val transport = newTransport()
        // Prepare beta, then alpha, then beta again: the second beta gets the first instance back.
        transport.prepareStartVpn(extra())
        val beta = transport.currentTransport
        transport.prepareStartVpn(extra(transport = "alpha"))
        assertNotSame(beta, transport.currentTransport)
        transport.prepareStartVpn(extra())
        assertSame(beta, transport.currentTransport)

        val disconnects = mutableListOf<VpnException>()
        transport.addTransportCallback(object : VpnTransportCallback {
            override fun onDisconnected(e: VpnException) { disconnects += e }
        })
        val broken = Bundle().apply { putString(SwitchableCredentialsSource.EXTRA_TRANSPORT_ID, gson.toJson(config("broken", "no.such.Factory"))) }
        transport.startVpn(VpnServiceCredentials("cfg", broken))
        // Creation fails, the inner transport is cleared, and one disconnect carrying
        // InvalidTransportException is sent.
        assertNull(transport.currentTransport)
        assertTrue(disconnects.single() is InvalidTransportException)
    }

    /**
     * Made by class name through a no-argument constructor; validate throws on every call.
     */
    class RejectingPatcher : MiddleConfigPatcher {
        override fun validate(virtualLocation: String, isNeedUpdateSystem: Boolean) = throw IllegalStateException("rejected")
    }
}
