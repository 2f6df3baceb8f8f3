/*
 * Runs one app open ad through its lifecycle: load() fetches ad info, orders the ad networks and
 * tries one worker per network until one preloads, then play() shows that prepared worker. Two
 * GetInfo objects share one session id: loadGetInfo drives a load, and playGetInfo refreshes the
 * cache and warms up workers after initialize() and after an ad closes. The fields loading,
 * playing, adInfoIndex and timeoutTime are shared by the main-thread handler and worker callbacks;
 * a background handler only times the timeout check, which it hands to the main thread. Callers
 * construct the object, set a listener, optionally call initialize, then load, wait for
 * onPrepareSuccess, and call play.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.util.Collections
import java.util.UUID
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * アプリ開始広告（App Open Ad）を扱うクラス。
 * 広告の準備（load）→ 表示（play）というライフサイクルで広告を提示します。
 *
 * 主なメソッドの呼び出し順序：
 * 1. `AdfurikunAppOpenAd(appId, context)` でインスタンスを生成
 * 2. `setAdfurikunAppOpenAdListener()` でリスナーを設定（`onPrepareSuccess` / `onPrepareFailure` / `onStartPlaying` / `onAdClose` / `onFailedPlaying`）
 * 3. `load()` を呼び出して広告の読み込みを開始
 * 4. `onPrepareSuccess` を受け取った後で `play()` を呼び出して広告を再生
 * 5. 不要になったら `destroy()` でリソースを解放
 *
 * @see AdfurikunAppOpenAdListener
 */
public class AdfurikunAppOpenAd public constructor(
    val appId: String?,
    context: Context?,
) {

    /**
     * Receives the prepare and playback callbacks. The prepare results are posted to the main
     * thread handler; the playback ones are forwarded directly from the worker callbacks.
     */
    private var listener: AdfurikunAppOpenAdListener? = null
    /**
     * Created lazily by getPrepareInfoListener and kept here so the same instance is reused;
     * destroy() clears it.
     */
    private var prepareInfoListener: GetInfo.GetInfoListener? = null
    private var cacheInfoListener: GetInfo.GetInfoListener? = null
    private var loadGetInfo: GetInfo? = null
    /**
     * Used only for cache refreshes that feed preloadWorkers, never for choosing the ad to load.
     */
    private var playGetInfo: GetInfo? = null
    private var appLogoIcon: Int? = null
    /**
     * Holds the worker whose preload is in flight. It moves to preparedWorker on success, and
     * play() clears preparedWorker after starting it.
     */
    private var loadingWorker: AppOpenAdWorker? = null
    private var preparedWorker: AppOpenAdWorker? = null

    private var userAgent: String? = null
    private var workerHandler: Handler? = null
    /**
     * Absolute deadline in epoch milliseconds set by load(). It is zero until the first load, so
     * isTimedOut stays false before then.
     */
    private var timeoutTime: Long = 0
    private var adInfoDetails: MutableList<AdInfoDetail>? = null
    /**
     * Index of the detail last tried in adInfoDetails. It is -1 before the first try because
     * nextAdInfoDetail increments it before reading.
     */
    private var adInfoIndex: Int = -1
    /**
     * Collects the error from each failed network during one load and is passed into the final
     * onPrepareFailure error. It is a synchronized list because worker callbacks may add to it
     * from other threads.
     */
    private var networkErrors: MutableList<AdNetworkError>? = null

    private var initialized: Boolean = false
    private var appInitSent: Boolean = false
    private var loading: Boolean = false
    /**
     * Set by initialize() and cleared after one preload pass or by load(), so warm-up runs at most
     * once and never after a load has started.
     */
    private var infoPending: Boolean = false
    private var playing: Boolean = false

    init {
        AdfurikunSdk.init(context)
        // Setup happens only when the app id passes validation. Otherwise the GetInfo objects and
        // workerHandler stay null, and later null-safe calls on them do nothing.
        if (AdfurikunEventTracker.validateAppIdAndSendIfSevere(appId)) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad init called")
            AdfurikunEventTracker.setInitTime(appId)
            val sessionId = UUID.randomUUID().toString()
            // The user agent arrives through a callback, so userAgent may still be null when the
            // GetInfo objects below are built.
            GlossomAdsDevice.loadUserAgent(AdfurikunSdk.appContext) {
                userAgent = it
            }
            if (appId != null) {
                FileUtil.saveSessionId(appId, sessionId)
            }
            loadGetInfo = GetInfo(
                appId ?: "",
                userAgent,
                27,
                sessionId,
            ).apply {
                setGetInfoListener(getPrepareInfoListener())
            }
            playGetInfo = GetInfo(
                appId ?: "",
                userAgent,
                27,
                sessionId,
            ).apply {
                setGetInfoListener(getCacheInfoListener())
            }
            // A dedicated looper thread whose only job here is running checkTimeoutTask after the
            // load deadline.
            workerHandler = HandlerThread("adfurikun_app_open_ads").also { it.start() }.let { Handler(it.looper) }
        }
    }

    /**
     * Fires once per load after the timeout. The check runs on the main thread, in turn with the
     * worker callbacks, and acts only while a load is still running, so a finished load ignores a
     * late run.
     */
    private val checkTimeoutTask: Runnable = object : Runnable {
        override fun run() {
            AdfurikunSdk.mainThreadHandler?.post {
                if (loading) {
                    checkTimeout()
                }
            }
        }
    }

    private val workerListener: AppOpenAdWorker.WorkerListener = object : AppOpenAdWorker.WorkerListener {

        override fun onLoadSuccess(adNetworkKey: String?) {
            workerHandler?.removeCallbacks(checkTimeoutTask)
            FileUtil.removeAdfCrashFlg(appId)
            // A success that arrives after the deadline is reported as a NO_AD failure instead of
            // being prepared; one that arrives after the load has already ended is dropped.
            if (!loading || checkTimeout()) {
                return
            }
            loading = false
            // Only now does the loaded worker become playable; isPrepared() reads preparedWorker.
            // A worker prepared earlier and never played is destroyed first.
            preparedWorker?.destroy()
            preparedWorker = loadingWorker
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareSuccess returned. adnetworkKey: $adNetworkKey")
            AdfurikunSdk.mainThreadHandler?.post {
                listener?.onPrepareSuccess(appId)
            }
        }

        // Decides between trying the next network and failing. With 3 details, after the third
        // fails adInfoIndex is 2, and 3 > 2 calls loadNextWorker. That moves the index to 3, finds
        // no detail and calls back here with null; then 3 > 3 is false, so NO_AD is reported.
        override fun onLoadFail(error: AdNetworkError?) {
            val length = adInfoDetails?.size ?: 0
            if (error != null) {
                networkErrors?.add(error)
            }
            if (length > adInfoIndex) {
                loadNextWorker()
            } else {
                FileUtil.removeAdfCrashFlg(appId)
                if (checkTimeout()) {
                    return
                }
                failWithError(AdfurikunMovieError.MovieErrorType.NO_AD)
            }
        }

        override fun onStartPlaying(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onStartPlaying returned. adnetworkKey: ${data.adnetworkKey}")
            listener?.onStartPlaying(data)
        }

        override fun onAdClose(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onAdClose returned. adnetworkKey: ${data.adnetworkKey}")
            FileUtil.removeAdfCrashFlg(appId)
            playing = false
            listener?.onAdClose(data)

            // Asks for fresh ad info after an ad closes; the result goes to the cache listener and
            // on to preloadWorkers.
            playGetInfo?.let {
                it.forceUpdate()
            }
        }

        override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(
                appId,
                "appopenad onFailedPlaying returned. adnetworkKey: ${data.adnetworkKey}, error: ${error?.errorType?.name}",
            )
            playing = false
            listener?.onFailedPlaying(data, error)
        }
    }

    /**
     * Handles ad info requested by a load. Results that arrive while no load is running are
     * dropped.
     */
    private fun getPrepareInfoListener(): GetInfo.GetInfoListener = prepareInfoListener ?: object : GetInfo.GetInfoListener {
        override fun updateSuccess(adInfo: AdInfo?) {
            if (!loading) {
                return
            }

            adInfo?.let {
                // checkPlaybackFrequency reports its own failure, so nothing more is done here
                // when it returns false.
                if (!checkPlaybackFrequency(it)) {
                    return
                }
                handleAdInfo(it)
            } ?: run {
                failWithError(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
            }
        }

        override fun updateFail(rCode: Int, message: String?, e: Exception?) {
            if (!loading) {
                return
            }
            failWithError(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
        }
    }.also { prepareInfoListener = it }

    /**
     * Cache refreshes only warm up workers. A failed refresh just ends the pending warm-up.
     */
    private fun getCacheInfoListener(): GetInfo.GetInfoListener = cacheInfoListener ?: object : GetInfo.GetInfoListener {
        override fun updateSuccess(adInfo: AdInfo?) {
            preloadWorkers(adInfo)
        }

        override fun updateFail(rCode: Int, message: String?, e: Exception?) {
            infoPending = false
        }
    }.also { cacheInfoListener = it }

    /**
     * リスナーを設定します。
     */
    public fun setAdfurikunAppOpenAdListener(listener: AdfurikunAppOpenAdListener?) {
        this.listener = listener
    }

    /**
     * 保持しているリソースを解放します。
     */
    @Synchronized
    public fun destroy() {
        // Drops both GetInfo objects, their listeners, the detail list and both workers, and stops
        // the timeout thread. Because everything is nulled, later calls become no-ops instead of
        // using destroyed objects.
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad destroy called")
        loadGetInfo?.destroy()
        loadGetInfo = null
        prepareInfoListener = null
        playGetInfo?.destroy()
        playGetInfo = null
        cacheInfoListener = null
        adInfoDetails?.clear()
        adInfoDetails = null
        networkErrors = null
        loadingWorker?.destroy()
        loadingWorker = null
        preparedWorker?.destroy()
        preparedWorker = null
        workerHandler?.removeCallbacks(checkTimeoutTask)
        workerHandler?.looper?.quit()
    }

    /**
     * AppOpenAd を初期化し、AppLogoIconを設定します。
     */
    public fun initialize(
        appLogoIcon: Int? = null,
    ) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad initialize called. appLogoIcon: $appLogoIcon")
        // Only the first call takes effect; later calls, even with another icon, return after
        // logging.
        if (initialized) {
            return
        }
        initialized = true
        infoPending = true
        this.appLogoIcon = appLogoIcon
        // Warms up from cached ad info right away if there is any. Otherwise it forces a refresh
        // whose result reaches preloadWorkers through the cache listener.
        playGetInfo?.also {
            val adInfo = it.adInfoCache
            if (adInfo != null) {
                preloadWorkers(adInfo)
            } else {
                it.forceUpdate()
            }
        }
    }

    /**
     * 広告コンテンツが準備できているかどうかを返します。
     */
    public fun isPrepared(): Boolean {
        // True only between a successful load and the next play(), because play() hands the worker
        // off and clears this field.
        return preparedWorker != null
    }

    /**
     * 広告の準備（ロード）を開始します。
     * 結果は リスナーのコールバックで通知されます。
     *
     * @param timeoutMillis 広告取得のタイムアウト（ミリ秒）。0 以下の場合は 3000ms を使用します。
     */
    @Synchronized
    public fun load(timeoutMillis: Long) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad load($timeoutMillis) called. isLoading: $loading")
        // The work runs on the main thread, so the loading check and the state reset happen in
        // main-thread order with the worker callbacks posted there.
        AdfurikunSdk.mainThreadHandler?.post {
            // A second load while one is running is rejected with LOADING and leaves the running
            // load unchanged.
            if (loading) {
                listener?.onPrepareFailure(appId, AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.LOADING))
                return@post
            }
            loading = true
            infoPending = false
            // For example, load(0) or load(-5) uses 3000 ms, so with a current time of 1,000,000
            // the deadline becomes 1,003,000.
            val timeout = if (timeoutMillis > 0) timeoutMillis else 3000
            timeoutTime = System.currentTimeMillis() + timeout
            // Resets the per-load state so the next ad info is reordered and tried from the first
            // detail.
            adInfoIndex = -1
            adInfoDetails = null
            loadingWorker = null
            networkErrors = Collections.synchronizedList(ArrayList<AdNetworkError>())
            // Schedules the deadline check so a load still stuck in a worker gets reported even if
            // no callback ever arrives.
            workerHandler?.postDelayed(checkTimeoutTask, timeout)
            requestAdInfo()
        }
    }

    /**
     * 準備済みの広告を表示します。事前に `load()` を成功させておく必要があります。
     */
    @Synchronized
    public fun play(activity: Activity) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad play called. isPlaying: $playing")
        AdfurikunSdk.mainThreadHandler?.post {
            // A play request made while an ad is showing is ignored without any callback.
            if (playing) {
                return@post
            }
            // When nothing is prepared, nothing happens and no listener is called.
            preparedWorker?.let { worker ->
                FileUtil.savePlaybackFrequency(appId)
                FileUtil.savePlaybackFrequencyInterval(appId)
                FileUtil.saveAdfCrashFlg(appId)
                AdfurikunSdk.setActivity(activity)
                playing = true
                worker.play()
                // Cleared after starting, so each successful load can be played only once.
                preparedWorker = null
            }
        }
    }

    @Synchronized
    private fun handleAdInfo(adInfo: AdInfo?) {
        adInfo?.let {
            AdfurikunEventTracker.setResponseGetinfoTime(appId)
            // SendAppInit
            if (!appInitSent) {
                // The app-init event goes out only for the first ad info this instance handles.
                appInitSent = true
                AdfurikunEventTracker.sendAppInit(getInfo = loadGetInfo)
            }
            // SendAdLoad
            loadGetInfo?.let { info ->
                info.createLoadId()
                AdfurikunEventTracker.sendAdLoad(getInfo = info)
            }
            // 配信方式に応じて広告ネットワークの並びを整える
            try {
                // In WATERFALL mode the converted list replaces the array only when it is
                // non-empty. If an exception is thrown, the existing order is kept.
                if (DeliveryWeightMode.WATERFALL == it.deliveryWeightMode) {
                    val list = Util.convertSameAdNetworkWeight(it.adInfoDetailArray)
                    if (list.size > 0) {
                        it.adInfoDetailArray.clear()
                        it.adInfoDetailArray.addAll(list)
                    }
                } else if (DeliveryWeightMode.HYBRID == it.deliveryWeightMode) {
                    it.sortOnHybrid()
                }
            } catch (e: Exception) {
            }
            // The detail order is built once per load; load() resets it to null.
            if (adInfoDetails == null) {
                adInfoDetails = buildAdInfoDetails(it)
            }
            loadNextWorker()
        }
    }

    /**
     * Uses the cached ad info when it exists and the crash flag is not set. Otherwise it forces a
     * network refresh handled by the prepare listener.
     */
    private fun requestAdInfo() {
        loadGetInfo?.let {
            AdfurikunEventTracker.setRequestGetinfoTime(appId)
            if (!FileUtil.isAdfCrashFlg(appId)) {
                val adInfo = it.adInfoCache
                if (adInfo != null) {
                    // The flag stays set until a load result or an ad close removes it. If the
                    // process dies in between, the next load skips the cache.
                    FileUtil.saveAdfCrashFlg(appId)
                    it.setAdInfo(adInfo)
                    AdfurikunEventTracker.setResponseGetinfoTime(appId)
                    if (!checkPlaybackFrequency(adInfo)) {
                        return
                    }
                    handleAdInfo(adInfo)
                    return
                }
            }
            it.forceUpdate()
        }
    }

    private fun buildAdInfoDetails(adInfo: AdInfo): MutableList<AdInfoDetail> {
        // In RANDOM mode the details are drawn by weight for the device region. Other modes return
        // the array as already ordered by handleAdInfo.
        if (DeliveryWeightMode.RANDOM == adInfo.deliveryWeightMode) {
            try {
                val numDetails = adInfo.adInfoDetailArray.size
                if (numDetails > 0) {
                    val list = adInfo.adInfoDetailArray
                    val selector = RandomWeightSelector()
                    val region = Util.getCountryCodeFromRegion()
                    for (detail in list) {
                        // A detail with no weight for this region gets weight 0.
                        selector.add(detail.adNetworkKey, detail.weight?.get(region) ?: 0, detail)
                    }
                    // Refills the AdInfo's own array with the drawn order. Draws whose user data
                    // is not an AdInfoDetail are skipped, so the list can come out shorter.
                    list.clear()
                    for (i in 0 until numDetails) {
                        val entity = selector.nextEntity()
                        (entity?.userdata as? AdInfoDetail)?.let {
                            list.add(it)
                        }
                    }
                    return list
                }
            } catch (e: Exception) {
            }
        }
        return adInfo.adInfoDetailArray
    }

    /**
     * Advances adInfoIndex even when no detail is returned. An out-of-range index or a null list
     * yields null, which callers take to mean the list is used up.
     */
    private fun nextAdInfoDetail(details: List<AdInfoDetail>?): AdInfoDetail? {
        return try {
            adInfoIndex += 1
            details?.get(adInfoIndex)
        } catch (e: Exception) {
            null
        }
    }

    private fun isTimedOut(): Boolean {
        return timeoutTime > 0 && timeoutTime <= System.currentTimeMillis()
    }

    private fun preloadWorkers(adInfo: AdInfo?) {
        // Warm-up is skipped while a load is running so it never competes with the load's workers.
        if (loading) {
            return
        }
        if (infoPending) {
            AdfurikunSdk.mainThreadHandler?.post {
                // 広告ネットワークごとに一度だけワーカーを初期化しておく
                try {
                    val networks = HashSet<String?>()
                    adInfo?.adInfoDetailArray?.let {
                        for (detail in it) {
                            val name = AppOpenAdWorker.convertAdNetworkKeyToName(detail.adNetworkKey)
                            // Each network name is initialized at most once, even when several
                            // details map to the same name.
                            if (!networks.contains(name)) {
                                val worker = AppOpenAdWorker.createWorker(detail.adNetworkKey)
                                if (worker != null && worker.isCheckParams(detail.convertParamToBundle())) {
                                    worker.init(detail, loadGetInfo, appId, userAgent, 27, appLogoIcon)
                                    networks.add(name)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            infoPending = false
        }
    }

    /**
     * On timeout it stops the load, drops the current worker and the collected errors, and reports
     * NO_AD; it returns true so callers stop their own work.
     */
    private fun checkTimeout(): Boolean {
        if (isTimedOut()) {
            loading = false
            adInfoIndex = -1
            adInfoDetails = null
            loadingWorker?.destroy()
            loadingWorker = null
            networkErrors = null
            failWithError(AdfurikunMovieError.MovieErrorType.NO_AD)
            return true
        }
        return false
    }

    private fun checkPlaybackFrequency(adInfo: AdInfo): Boolean {
        try {
            // Fail if limit count of playbackFrequency has been reached
            val limitCount = adInfo.adInfoConfig.playbackFrequency
            // For example, with playbackFrequency 5 and a stored count of 5, the load fails with
            // PLAYBACK_FREQUENCY_FAILURE. A limit of 0 turns the check off.
            if (limitCount > 0 && FileUtil.getPlaybackFrequency(appId) >= limitCount) {
                failWithError(AdfurikunMovieError.MovieErrorType.PLAYBACK_FREQUENCY_FAILURE)
                return false
            }
            // Fail if limit count of playbackFrequencyInterval has been reached
            val limitInterval = adInfo.adInfoConfig.playbackFrequencyInterval
            val currentInterval = FileUtil.getPlaybackFrequencyInterval(appId)
            // For example, with an interval of 3, a stored value of 1 or 4 fails and is recorded
            // through FileUtil, while 3 or 6 passes. A limit of 0 or 1, or a stored value of 0,
            // always passes.
            if (limitInterval > 1 && currentInterval > 0 &&
                (currentInterval < limitInterval || currentInterval % limitInterval > 0)
            ) {
                FileUtil.savePlaybackFrequencyInterval(appId)
                failWithError(AdfurikunMovieError.MovieErrorType.PLAYBACK_FREQUENCY_INTERVAL_FAILURE)
                return false
            }
        } catch (e: Exception) {
        }
        return true
    }

    @Synchronized
    private fun loadNextWorker() {
        // The deadline is checked before every network attempt, including each step of the skip
        // recursion below.
        if (checkTimeout()) {
            return
        }
        nextAdInfoDetail(adInfoDetails)?.let { info ->
            val adNetworkKey = info.adNetworkKey
            LogUtil.w("adfurikun", "作成対象: $adNetworkKey")
            val worker = AppOpenAdWorker.createWorker(adNetworkKey)
            // A network that can't be created, or whose parameters don't pass isCheckParams, is
            // skipped by recursing to the next detail.
            if (worker == null || !worker.isCheckParams(info.convertParamToBundle())) {
                LogUtil.i("adfurikun", "作成できない: $adNetworkKey")
                loadNextWorker()
                return
            }
            loadingWorker = worker
            // Worker setup and preload run on the main thread. An exception there is swallowed,
            // and the load then ends only through the timeout.
            AdfurikunSdk.mainThreadHandler?.post {
                try {
                    worker.init(info, loadGetInfo, appId, userAgent, 27, appLogoIcon)
                    worker.setWorkerListener(workerListener)
                    worker.preload()
                    LogUtil.i("adfurikun", "作成した: $adNetworkKey")
                } catch (e: Exception) {
                }
            }
            return
        }
        // No detail is left, so the load ends and onLoadFail picks the NO_AD failure path.
        loading = false
        workerListener.onLoadFail(null)
    }

    /**
     * Ends the load, cancels the pending timeout check, and reports the error together with the
     * network errors collected so far on the main thread.
     */
    private fun failWithError(errorType: AdfurikunMovieError.MovieErrorType) {
        loading = false
        workerHandler?.removeCallbacks(checkTimeoutTask)
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareFailure returned. error: ${errorType.name}")
        AdfurikunSdk.mainThreadHandler?.post {
            listener?.onPrepareFailure(appId, AdfurikunMovieError(errorType, networkErrors))
        }
    }

    companion object
}
