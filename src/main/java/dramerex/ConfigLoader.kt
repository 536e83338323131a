/*
 * Fetches app-wide ad settings from a remote config endpoint, reshapes the response and passes the
 * result to the config store and the request throttler. start launches a first fetch with retries
 * enabled, and contribute schedules a delayed fetch for each ad request's ad unit. Both paths
 * reach fetchAppSettings. A Mutex guards isRunning and the two timestamps, so shouldFetch gates
 * every attempt with an in-flight check, the throttler, a short minimum gap between fetches and a
 * longer refresh interval. The settings come either from configStore.fetchSettings or, behind a
 * flag, from fetchWithRetries, which runs fetchCldConfig, buildConfigRequest, requestRunner and
 * handleSettingsJson in turn.
 */
package dramerex

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import unnamed.AdErrorReporter
import unnamed.AdRequest
import unnamed.AdUnitIdComparator
import unnamed.CldRequest
import unnamed.Clock
import unnamed.ConfigStore
import unnamed.FetchResult
import unnamed.HttpClientProvider
import unnamed.RequestContributor
import unnamed.RequestRunner
import unnamed.ak2
import unnamed.ha3
import unnamed.j81
import unnamed.l83
import unnamed.nb3
import unnamed.o73

/**
 * Acts both as a startable task and as a RequestContributor, so it runs once at startup and again
 * for each ad request.
 */
class ConfigLoader(
    val ioContext: CoroutineContext,
    val scope: CoroutineScope,
    val context: Context,
    val appSetIdProvider: AppSetIdProvider,
    val appId: String,
    val configStore: ConfigStore,
    val requestThrottler: RequestThrottler,
    val adapterRegistry: AdapterRegistry,
    val errorReporter: AdErrorReporter,
    val clock: Clock,
    val flags: ExperimentFlags,
    val packageInfoProvider: PackageInfoProvider,
    val logger: ConfigLogger,
    val requestRunner: RequestRunner,
    val stats: MasterStats,
    val httpClientProvider: HttpClientProvider,
) : BaseRequestTask(), RequestContributor {
  /**
   * Set while a fetch is in flight. It is read and written only under mutex, and shouldFetch
   * checks it first, so an overlapping caller returns false instead of queuing.
   */
  var isRunning = false
  val mutex = Mutex()
  /**
   * Despite the suffix, this holds the elapsedRealtime clock as a Duration, taken when a fetch was
   * admitted. Duration.ZERO means no fetch has happened yet, and it skips the gap check.
   */
  var lastFetchTimeMs = Duration.ZERO
  /**
   * Holds the elapsedRealtime Duration of the last fetch that returned a non-null result. ZERO
   * means never refreshed, which getTimeSinceLastRefreshMs and the refresh-interval check both
   * treat specially.
   */
  var lastRefreshTimeMs = Duration.ZERO

  /**
   * Each ad request triggers a delayed fetch tagged with its ad unit id, and the Boolean result is
   * dropped.
   */
  override suspend fun contribute(request: AdRequest) {
    fetchWithDelay(request.adUnitId)
  }

  /**
   * Fire and forget: the fetch is launched on the scope and success is returned at once, so the
   * result does not show whether settings arrived.
   */
  override suspend fun start(): FetchResult {
    scope.launchSafely(j81.c) { fetchAppSettings(true, null) }
    return SuccessResult(Unit)
  }

  /**
   * Returns 0 when no refresh has happened yet. Otherwise it returns elapsed milliseconds: a
   * refresh at 10 000 ms with now at 70 000 ms gives 60 000.
   */
  suspend fun getTimeSinceLastRefreshMs(): Long =
    mutex.withLock {
      if (lastRefreshTimeMs == Duration.ZERO) {
        0L
      } else {
        SystemClock.elapsedRealtime() - lastRefreshTimeMs.inWholeMilliseconds
      }
    }

  suspend fun fetchWithDelay(adUnitId: String): Boolean {
    val fetchDelay = flags.getFlag(
      "gads:cld_fetch_delay_on_cache_hit",
      60.toDuration(DurationUnit.SECONDS),
      FlagReader.SECONDS_DURATION
    )
    // Waits for the flag value, 60 s by default, and only then checks the throttles. The fetch
    // then runs on ioContext with retryOnFailure false.
    delay(fetchDelay)
    return withContext(ioContext) { fetchAppSettings(false, adUnitId) }
  }

  /**
   * Returns true only when nothing is running, the throttler allows a fetch, and both minimum
   * intervals have passed since the recorded fetch and refresh times.
   */
  suspend fun shouldFetch(): Boolean {
    // fetchAppSettings calls this while it holds the mutex.
    if (isRunning) {
      return false
    }
    if (requestThrottler.isThrottled()) {
      return false
    }

    if (lastFetchTimeMs != Duration.ZERO) {
      val elapsedTimeSinceLastFetch =
        SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS) - lastFetchTimeMs
      val fetchThrottleInterval = flags.getFlag(
        "gads:fetch_app_settings_using_cld:throttle_interval_ms",
        5.toDuration(DurationUnit.SECONDS),
        FlagReader.MILLIS_DURATION
      )
      // With a last fetch at 100 s, now at 103 s and the default 5 s gap, 3 s < 5 s, so this
      // returns false.
      if (elapsedTimeSinceLastFetch < fetchThrottleInterval) {
        return false
      }
    }

    if (lastRefreshTimeMs != Duration.ZERO) {
      val elapsedTimeSinceLastRefresh =
        SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS) - lastRefreshTimeMs
      val refreshInterval = flags.getFlag(
        "gads:fetch_app_settings_using_cld:refresh_interval_ms",
        2.toDuration(DurationUnit.HOURS),
        FlagReader.MILLIS_DURATION
      )
      // With the default 2 hours, a refresh at 100 s blocks further fetches until elapsedRealtime
      // reaches 7 300 s, even once the 5 s fetch gap has passed.
      if (elapsedTimeSinceLastRefresh < refreshInterval) {
        return false
      }
    }

    return true
  }

  suspend fun fetchAppSettings(retryOnFailure: Boolean, adUnitId: String?): Boolean {
    // Only one fetch runs at a time, and each one is recorded for the throttle in shouldFetch.
    mutex.withLock {
      if (!shouldFetch()) {
        return false
      }
      // The running flag and lastFetchTimeMs are set in the same locked block as the check, so a
      // second caller arriving now fails shouldFetch. The work below runs outside the lock, so the
      // network wait does not block the other locked sections.
      isRunning = true
      lastFetchTimeMs = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
    }
    val providedAppId = appSetIdProvider.getAppSetInfo()?.id ?: ""
    val packageName = context.packageName
    // versionCode stays null when applicationInfo is null or the package lookup throws
    // NameNotFoundException. buildConfigRequest then omits vnm.
    val versionCode: Int? = try {
      val applicationInfo = context.applicationInfo
      if (applicationInfo != null) {
        context.packageManager.getPackageInfo(applicationInfo.packageName, 0).versionCode
      } else {
        null
      }
    } catch (e: PackageManager.NameNotFoundException) {
      null
    }
    // buildConfigRequest and fetchWithRetries read these fields back, and retryOnFailure decides
    // whether a RetryableFailure is retried.
    val request = CldRequest(
      providedAppId,
      adUnitId,
      retryOnFailure,
      packageName,
      versionCode,
      appId,
      flags.experiments.eidString()
    )
    // Only the configStore path uses this serialized form; the other path passes request directly.
    val requestJson = ak2().r(request).j()

    // With the flag off (default false), the store fetches using requestJson. With it on, any
    // non-success, or a success whose value is not ha3, becomes null, which executeCldFetch counts
    // as a failure.
    val success = if (!flags.getFlag("gads:fetch_cld_in_native:enabled", false, FlagReader.BOOLEAN)) {
      executeCldFetch { configStore.fetchSettings(requestJson) }
    } else {
      executeCldFetch { (fetchWithRetries(request) as? SuccessResult)?.value as? ha3 }
    }

    // Logging is launched only for successful fetches made with retryOnFailure false, such as
    // those from fetchWithDelay. It also requires reporting to be enabled or sampled.
    if ((flags.reportingEnabled || flags.reportingSampleRate > 0.0) && success && !retryOnFailure) {
      scope.launchSafely(j81.c) { logger.logFetch() }
    }

    // lastFetchTimeMs is not cleared here, so the fetch gap still applies after a failed attempt.
    mutex.withLock { isRunning = false }
    return success
  }

  /**
   * A non-null result counts as success: the refresh time is stamped, the result is stored with
   * the current time, and the store is told asynchronously. A null result or a caught exception
   * falls through to onSettingsFailed and returns false.
   */
  suspend fun executeCldFetch(fetch: suspend () -> ha3?): Boolean {
    try {
      val result = fetch()
      if (result != null) {
        mutex.withLock {
          // Uses elapsedRealtime to match shouldFetch, while the throttler receives
          // System.currentTimeMillis.
          lastRefreshTimeMs = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
        }
        requestThrottler.store(result, System.currentTimeMillis())
        scope.launchSafely(j81.c) { configStore.onSettingsUpdated() }
        return true
      }
    } catch (e: Exception) {
      // A cancelled coroutine stops here. Other exceptions are reported as non-fatal and are not
      // rethrown, so the caller sees false.
      if (e is kotlin.coroutines.cancellation.CancellationException) throw e
      val errorEvent = ErrorEvents.create()
      errorEvent.details().isFatal = false
      errorEvent.setException(e)
      (errorReporter as DefaultErrorReporter).report("ConfigLoader.executeCldFetch", e)
    }
    scope.launchSafely(j81.c) { configStore.onSettingsFailed() }
    return false
  }

  /**
   * maxRetries counts extra attempts after the first one. A negative value skips the loop and
   * returns the error at once.
   */
  suspend fun fetchWithRetries(request: CldRequest): FetchResult {
    val maxRetries = flags.getFlag("gads:cld_request_retries", 0, FlagReader.INT)
    var retryDelay = flags.getFlag(
      "gads:cld_request_throttle_interval_ms",
      5.toDuration(DurationUnit.SECONDS),
      FlagReader.MILLIS_DURATION
    )
    if (maxRetries >= 0) {
      var attempt = 0
      while (true) {
        val result = fetchCldConfig(request)
        // A success always returns. A RetryableFailure returns when the request has retries
        // disabled or this is the last attempt. Any other outcome waits and tries again.
        if (result is SuccessResult ||
          result is RetryableFailure && (!request.retryOnFailure || attempt == maxRetries)
        ) {
          return result
        }
        // With maxRetries 2 and the default 5 s: attempt 0 fails and waits 5 s, attempt 1 waits 15
        // s. At attempt 2 a RetryableFailure returns directly; any other failure waits 45 s and
        // then breaks to the error below.
        delay(retryDelay)
        // Back off by tripling the wait before every further attempt.
        retryDelay *= 3
        if (attempt == maxRetries) {
          break
        }
        attempt++
      }
    }
    return ErrorResult("Failed to successfully fetch app settings after all retries.", ErrorCode.INTERNAL_ERROR)
  }

  /**
   * Build, send and parse run in sequence, and the first RetryableFailure is returned unchanged.
   * Any other result at each step is treated as a SuccessResult carrying the next value.
   */
  suspend fun fetchCldConfig(config: CldRequest): FetchResult {
    val result = buildConfigRequest(config)

    if (result is RetryableFailure) {
      return result
    }

    val successResult = (result as SuccessResult).value as HttpRequest

    val response = requestRunner.execute(successResult)

    if (response is RetryableFailure) {
      return response
    }

    val httpResponse = (response as SuccessResult).value as HttpResponse
    val responseBody = httpResponse.body?.let { ResponseBody.asString(it) } ?: ""

    // A null parse and an nb3 thrown by the parser both give the same INTERNAL_ERROR. A parsed
    // object goes to handleSettingsJson, and that result is returned.
    return try {
      val jsonObject = ak2().e(responseBody, ha3::class.java)
      if (jsonObject == null) {
        return ErrorResult("Failed to parse CLD response.", ErrorCode.INTERNAL_ERROR)
      }
      handleSettingsJson(jsonObject)
    } catch (e: nb3) {
      return ErrorResult("Failed to parse CLD response.", ErrorCode.INTERNAL_ERROR)
    }
  }

  suspend fun buildConfigRequest(config: CldRequest): FetchResult {
    // The host depends on stats.useMediationDomain(), and the path is the same for both hosts.
    val urlProvider = if (stats.useMediationDomain()) {
      "https://mediation.goog"
    } else {
      "https://googleads.g.doubleclick.net"
    }
    val url = urlProvider + "/getconfig/pubsetting"

    val c = HttpRequestBuilder()
      .url(url)
      .addParam("app_name", config.packageName)
      .addParam("eid", config.experimentIds)
      .addParam("js", config.jsVersion)

    val vnm = config.versionCode
    if (vnm != null) {
      c.addParam("vnm", vnm.toString())
    }

    // aie=1 is added only when the HTTP client reports it enabled.
    val aie = httpClientProvider.get().isAieEnabled()
    if (aie) {
      c.addParam("aie", "1")
    }

    val appIdToCheck = config.appId
    val adUnitIdToCheck = config.adUnitId

    // Three regexes are tried in order, and the first match wins. Each needs at least two capture
    // groups, because groupValues[0] is the whole match. find searches anywhere in the input
    // unless the pattern is anchored.
    val localAppIds = Regex(flags.admobAppIdRegex())
    val localAdUnit = localAppIds.find(appIdToCheck)
    if (localAdUnit != null && localAdUnit.groupValues.size > 2) {
      c.addParam(RequestParam.CLIENT.paramName(), localAdUnit.groupValues[1])
      c.addParam("admob_appcc", localAdUnit.groupValues[2])
      return SuccessResult(c.build())
    }

    val adUnitIds = Regex(flags.adManagerAppIdRegex())
    val adUnitId = adUnitIds.find(appIdToCheck)
    if (adUnitId != null && adUnitId.groupValues.size > 2) {
      c.addParam("iu", adUnitId.groupValues[1])
      c.addParam("msid", adUnitId.groupValues[2])
      return SuccessResult(c.build())
    }

    // The ad unit id is consulted only when neither app id pattern matches. A present but
    // unmatched id and an absent id give different INVALID_REQUEST errors.
    if (adUnitIdToCheck != null) {
      val publisherIds = Regex(flags.adUnitIdRegex())
      val publisherId = publisherIds.find(adUnitIdToCheck)
      if (publisherId != null && publisherId.groupValues.size > 2) {
        c.addParam("client", publisherId.groupValues[1])
        c.addParam("slotname", publisherId.groupValues[2])
        return SuccessResult(c.build())
      }
      return ErrorResult("No ad unit id match found.", ErrorCode.INVALID_REQUEST)
    }

    return ErrorResult("No client id found.", ErrorCode.INVALID_REQUEST)
  }

  /**
   * Requires a status of 1, then reshapes the parsed response in place through the steps below. It
   * returns a new object that carries the whole reshaped response as a string.
   */
  fun handleSettingsJson(json: ha3): FetchResult {
    // A missing status also fails, since null is not equal to 1.
    if (json.z("status")?.h() != 1) {
      return ErrorResult("Response status not OK - ${json.z("status")}")
    }

    // These values are passed to every JsonUtils.isTrue check below.
    val localLoeids = flags.trueValues()
    val commonSettings = JsonUtils.getOrCreateObject(json, "common_settings")
    JsonUtils.putIfNotNull(commonSettings, "app_id", json.z("app_id"))

    json.E("prefetch_directive")
    json.E("persistable_banner_ad_unit_ids")

    val expParam = JsonUtils.getObject(json, "exp_param", null)
    val eids = expParam?.let { JsonUtils.getArray(it, "loeid") }
    // The values are collected into a set, so duplicate loeid values collapse. exp_param is
    // touched only when at least one value was found.
    val networkLoeids = eids?.map { it.n() }?.toSet() ?: setOf()
    if (networkLoeids.isNotEmpty()) {
      commonSettings.s("loeid", ak2().r(networkLoeids.toList()))
      json.E("exp_param")
    }

    // When cache_ttl_sec is absent, the default of 3 days is written in seconds, which is 259 200.
    if (!json.C("cache_ttl_sec")) {
      val defaultCldTtl = flags.getFlag(
        "gads:default_cld_ttl_secs",
        3.toDuration(DurationUnit.DAYS),
        FlagReader.SECONDS_DURATION
      )
      json.u("cache_ttl_sec", defaultCldTtl.inWholeSeconds)
    }

    // This runs before ad_unit_id_settings is read, so settings sent under the older key are
    // handled by the block below.
    val adUnitSettings = JsonUtils.getArray(json, "ad_unit_settings")
    if (adUnitSettings != null) {
      json.s("ad_unit_id_settings", adUnitSettings)
      json.E("ad_unit_settings")
    }

    val adUnitIdSettings = JsonUtils.getArray(json, "ad_unit_id_settings")
    if (adUnitIdSettings != null) {
      adUnitIdSettings.forEach { e ->
        if (e.q()) {
          val obj = e.j()
          val isMediation = obj.z("is_mediation")
          if (JsonUtils.isTrue(isMediation, localLoeids)) {
            JsonUtils.getOrCreateObject(obj, "request_signals").s("is_mediation", isMediation)
          }
        }
      }

      // Only ad unit ids matching this regex are grouped. With the default, "/123/home" matches
      // and "home" does not.
      val patternRegex =
        flags.getFlag("gads:ad_manager_inventory_unit_regex", "^/(\\d+)(/.*)?$", FlagReader.STRING)
      val publisherIdMatcher = Regex(patternRegex)

      // Maps each format to its matching ad unit ids. Entries without a nonempty ad_unit_id and
      // format are skipped.
      val formatToUnitIdsMap = mutableMapOf<String, MutableList<String>>()
      adUnitIdSettings.forEach { e ->
        if (e.q()) {
          val obj = e.j()
          val adUnitId = obj.z("ad_unit_id")?.n()
          val format = obj.z("format")?.n()
          if (adUnitId != null && adUnitId.isNotEmpty() && format != null && format.isNotEmpty()) {
            if (publisherIdMatcher.matches(adUnitId)) {
              formatToUnitIdsMap.getOrPut(format) { mutableListOf() }.add(adUnitId)
            }
          }
        }
      }

      if (formatToUnitIdsMap.isNotEmpty()) {
        val matchChildEnabled =
          flags.getFlag("gads:match_child_ad_unit_regex:enabled", true, FlagReader.BOOLEAN)
        val adUnitPatterns = ha3()

        // For each format, ids are sorted with AdUnitIdComparator. Each id gets one entry: an
        // including list with buildUnitPattern's result, an empty excluding list and the id itself
        // as effective_ad_unit_id.
        formatToUnitIdsMap.forEach { (format, adUnitIds) ->
          val matchingArray = o73()
          adUnitIds.sortedWith(AdUnitIdComparator()).forEach { adUnitId ->
            val including = o73()
            including.t(buildUnitPattern(adUnitId, matchChildEnabled))

            val matchEntry = ha3()
            matchEntry.s("including", including)
            matchEntry.s("excluding", o73())
            matchEntry.v("effective_ad_unit_id", adUnitId)
            matchingArray.s(matchEntry)
          }
          adUnitPatterns.s(format, matchingArray)
        }
        json.s("ad_unit_patterns", adUnitPatterns)
      }
    }

    val initializerConfig =
      JsonUtils.getOrCreateObject(JsonUtils.getOrCreateObject(json, "initializer_settings"), "config")

    val colonyAdapterNames = flags.getFlag(
      "gads:ad_colony_adapters_name_list_for_cld",
      listOf(
        "GADMediationAdapterAdColony",
        "GADMAdapterAdColony",
        "com.google.ads.mediation.adcolony.AdColonyMediationAdapter",
        "com.jirbo.adcolony.AdColonyAdapter"
      ),
      FlagReader.STRING_LIST
    )

    // Adapter names come from a flag. Names missing from initializer_settings.config, or without a
    // data array, are skipped.
    colonyAdapterNames.forEach { adapterName ->
      val adapter = JsonUtils.getObject(initializerConfig, adapterName, null) ?: return@forEach
      val data = JsonUtils.getArray(adapter, "data") ?: return@forEach

      val validData = o73()
      // Each entry has zone_id and zone_ids filled from each other. Only entries that then hold
      // zone_id, zone_ids and app_id are kept. An entry with no inner data object is dropped,
      // because return@forEach leaves only this inner lambda.
      data.forEach { item ->
        if (item.q()) {
          val dataObj = item.j()
          val innerData = JsonUtils.getObject(dataObj, "data", null) ?: return@forEach
          JsonUtils.putIfNotNull(innerData, "zone_ids", innerData.z("zone_id"))
          JsonUtils.putIfNotNull(innerData, "zone_id", innerData.z("zone_ids"))
          if (innerData.C("zone_id") && innerData.C("zone_ids") && innerData.C("app_id")) {
            validData.s(dataObj)
          }
        }
      }
      // The adapter's data is replaced by the kept entries, which can leave it empty.
      adapter.s("data", validData)
    }

    val publisherPermissions = JsonUtils.getArray(json, "publisher_permissions")
    json.E("publisher_permissions")

    val eoidOptOut = mutableListOf<String>()
    val optOutP13n = mutableListOf<String>()
    // Elvis binds tighter than >, so this reads (size ?: 0) > 0. It starts true only for a
    // nonempty permissions array.
    var eoidInferenceEnabled = publisherPermissions?.size() ?: 0 > 0

    val permissions = publisherPermissions ?: o73()
    permissions.forEach { permission ->
      if (permission.q()) {
        val obj = permission.j()
        // Once false it stays false, so eoid_opt_in ends true only if every checked entry has
        // eoid_enabled true.
        eoidInferenceEnabled =
          if (eoidInferenceEnabled) JsonUtils.isTrue(obj.z("eoid_enabled"), localLoeids) else false

        // An entry without platform still affects eoid_opt_in but is added to neither platform
        // list.
        val platform = obj.z("platform")?.n()
        if (platform != null) {
          if (JsonUtils.isTrue(obj.z("same_app_key_opt_out"), localLoeids)) {
            eoidOptOut.add(platform)
          }
          if (JsonUtils.isTrue(obj.z("same_app_key_p13n_disabled"), localLoeids)) {
            optOutP13n.add(platform)
          }
        }
      }
    }

    commonSettings.t("eoid_opt_in", eoidInferenceEnabled)
    if (eoidOptOut.isNotEmpty()) {
      commonSettings.s("same_app_key_opt_out_platforms", ak2().r(eoidOptOut))
    }
    if (optOutP13n.isNotEmpty()) {
      commonSettings.s("same_app_key_p13n_disabled_platforms", ak2().r(optOutP13n))
    }

    val platformSettings = JsonUtils.getObject(json, "platform_settings", null)
    json.E("platform_settings")

    // gmp_app_id is copied only when platform_settings has a ga_settings value for it.
    var gmpAppId: l83? = null
    if (platformSettings != null) {
      val gaSettings = JsonUtils.getObject(platformSettings, "ga_settings", null)
      if (gaSettings != null) {
        gmpAppId = gaSettings.z("gmp_app_id")
      }
    }
    JsonUtils.putIfNotNull(commonSettings, "gmp_app_id", gmpAppId)

    json.E("odf_settings")

    // When signal_adapters is missing or empty, entries are derived from adapter_settings instead.
    var signalAdapters = JsonUtils.getArray(json, "signal_adapters")
    if (signalAdapters == null || signalAdapters.size() == 0) {
      val adapterSettings = JsonUtils.getArray(json, "adapter_settings")
      if (adapterSettings != null && adapterSettings.size() > 0) {
        val filteredSignalAdapters = o73()
        adapterSettings.forEach { e ->
          if (e.q()) {
            val obj = e.j()
            val adapter = ha3()
            JsonUtils.putIfNotNull(adapter, "adapter_class_name", obj.z("adapter_class_name"))

            val permissionSet = JsonUtils.getArray(obj, "permission_set")
            if (permissionSet != null) {
              // Entries that are not JSON objects are ignored.
              val collectSignals =
                permissionSet.all {
                  !it.q() || it.j().z("collect_secure_signals")?.e() == true
                }
              adapter.t("collect_signals", collectSignals)

              val enableRendering =
                permissionSet.all { !it.q() || it.j().z("enable_rendering")?.e() == true }
              adapter.t("keep_for_rendering", enableRendering)
            }
            filteredSignalAdapters.s(adapter)
          }
        }
        json.s("signal_adapters", filteredSignalAdapters)
        signalAdapters = filteredSignalAdapters
      }
    }

    // This second pass drops entries whose keep_for_rendering is true by JsonUtils.isTrue,
    // including derived entries marked that way.
    if (signalAdapters != null && signalAdapters.size() != 0) {
      val filteredSignalAdapters = o73()
      signalAdapters.forEach { e ->
        if (e.q()) {
          val obj = e.j()
          if (!JsonUtils.isTrue(obj.z("keep_for_rendering"), localLoeids)) {
            filteredSignalAdapters.s(obj)
          }
        }
      }
      json.s("signal_adapters", filteredSignalAdapters)
    }

    val result = ha3()
    result.t("isSuccessful", true)
    result.v("appSettingsJson", json.toString())
    result.v("errorReason", "")
    return SuccessResult(result)
  }

  /**
   * Returns two alternatives joined by |. The first is an exact match allowing one trailing slash.
   * The second is a child match: after the id and a slash, any number of "//" pairs and then a
   * non-slash character.
   */
  fun buildUnitPattern(adUnitId: String, isMatchChildEnabled: Boolean): String {
    val escapedAdUnitId = escapeForRegex(adUnitId)
    var exactMatchRegex = "^${escapedAdUnitId}/?$"
    var childMatchRegex = "^${escapedAdUnitId}/(//)*[^/]"

    // For "/123/home" with nothing escaped, the exact pattern "^/123/home/?$" becomes
    // "^/123(,\d+)?/home/?$", so "/123,456/home" also matches. Only the first run of digits in
    // each pattern is extended.
    if (isMatchChildEnabled) {
      val publisherIdRegex = "\\d+"
      val publisherIdMatcher = Regex(publisherIdRegex)
      publisherIdMatcher.find(exactMatchRegex)?.let { matchResult ->
        exactMatchRegex =
          exactMatchRegex.replaceRange(matchResult.range, "${matchResult.value}(,\\d+)?").toString()
      }
      publisherIdMatcher.find(childMatchRegex)?.let { matchResult ->
        childMatchRegex =
          childMatchRegex.replaceRange(matchResult.range, "${matchResult.value}(,\\d+)?").toString()
      }
    }

    return "$exactMatchRegex|$childMatchRegex"
  }

  // Replaces configured special characters with \x{hex} escapes.
  fun escapeForRegex(input: String): String {
    // If the set contains '.', its code 46 gives hex "2e", so it is written as \x{2e}. Characters
    // outside the set are copied unchanged.
    val specialChars = flags.regexSpecialChars()
    return buildString {
      for (char in input) {
        if (!specialChars.contains(char)) {
          append(char)
        } else {
          val hex = char.code.toString(16)
          append("\\x{$hex}")
        }
      }
    }
  }
}
