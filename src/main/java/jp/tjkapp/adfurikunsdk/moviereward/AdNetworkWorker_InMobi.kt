/*
 * Adapts InMobi interstitial ads to the AdNetworkWorker lifecycle. initWorker reads account_id and
 * placement_id, starts the InMobi SDK and saves the network state around that call. preload builds
 * and loads an InMobiInterstitial, polling every 3 seconds while the SDK reports itself
 * uninitialized, and play shows the loaded ad. One lazily built listener turns InMobi callbacks
 * into the base class's notify calls, and the rewarded flag shared by onRewardsUnlocked and
 * onAdDismissed decides when finish-playing is reported. destroy drops both the ad and the
 * listener, so the next load builds new ones.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

internal open class AdNetworkWorker_InMobi(private val adNetworkKey: String) : AdNetworkWorker() {
    private var accountId: String = ""
    /**
     * Stays 0 until initWorker parses placement_id, so loads are only meaningful after a
     * successful initWorker.
     */
    private var placementId = 0L
    private var interstitialAd: InMobiInterstitial? = null
    private var adEventListener: InterstitialAdEventListener? = null

    override fun initWorker() {

        // Without an app context the method returns silently, with no init-failure notification.
        val context = AdfurikunSdk.getAppContext() ?: return

        val placementId     = adParams()?.getString("placement_id")

        val accountId       = adParams()?.getString("account_id")

        // Blank values count as missing, so a placement_id of "  " fails here just like an absent
        // one.
        if (accountId == null || accountId.isBlank() ||
            placementId == null || placementId.isBlank()) {

            val errMsg = "${logPrefix()}: init is failed. account_id or placement_id is empty"

            LogUtil.d("adfurikun", errMsg)

            notifyInitFailed(errMsg)

            return

        }

        FileUtil.saveAdnwState(getStorageContext(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

        // placement_id must be a decimal integer string, because toLong throws on anything else.
        this.placementId = placementId.toLong()
        this.accountId = accountId

        // Initialization completes asynchronously and its callback only logs, so loadWithRetry
        // finds readiness by polling isSDKInitialized instead.
        InMobiSdk.init(context, accountId, null, object : SdkInitializationListener {
            override fun onInitializationComplete(error: Error?) {
                if (error != null) {
                    LogUtil.e("adfurikun", "InMobi Init failed -" + error.message)
                } else {
                    LogUtil.e("adfurikun", "InMobi Init Successful")
                }

            }
        })
        AdNetworkSetting.setInMobi(mIsTestMode)

        mSdkVersion = InMobiSdk.getVersion()

        LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")

        // The state returns to NOTHING as soon as init is called, without waiting for the
        // completion callback.
        FileUtil.saveAdnwState(getStorageContext(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
    }

    override fun isCheckParams(bundle: Bundle?): Boolean =
        AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.INMOBI)

    /**
     * Created once and reused by every load until destroy clears it.
     */
    private fun getAdEventListener(): InterstitialAdEventListener {
        if (adEventListener == null) {
            adEventListener = object : InterstitialAdEventListener() {
                override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onAdLoadSucceeded")

                    // The creative id is stored before success is reported, so it is already set
                    // when the success is handled.
                    setCreativeId(adMetaInfo.getCreativeID())

                    notifyPrepareSuccess()
                }

                override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onAdLoadFailed")
                    notifyLoadError(AdNetworkError(getAdNetworkKey(), msg = inMobiAdRequestStatus.getMessage()))
                }

                override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onAdDisplayed")
                    // Display, not impression, marks the start of playback for the base class.
                    onPlayStarted()
                }

                override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onAdDisplayFailed")

                    notifyFailedPlaying()

                }

                override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, rewards: Map<Any, Any>?) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onAdClicked")
                    // The click callback may pass null rewards, so they are only logged when
                    // present.
                    if (rewards != null) {
                        for (key in rewards.keys) {
                            LogUtil.v("adfurikun", "Clicked " + rewards[key] + " " + key)
                        }
                    }
                }

                override fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onUserLeftApplication")
                    //Indicates that the user has been redirected out of the application
                }

                override fun onAdWillDisplay(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onAdWillDisplay")
                }

                // A dismissal reports finish only when the rewarded flag is already set. A
                // dismissal without a reward unlock goes straight to close and play-finished.
                override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onAdDismissed")
                    if (isRewarded()) {
                        notifyFinishPlaying()
                    }
                    notifyAdClose()
                    onPlayFinished()
                }

                override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, rewards: Map<Any, Any>) {
                    LogUtil.d("adfurikun", "Ad rewards unlocked!")
                    for (key in rewards.keys) {
                        LogUtil.v("adfurikun", "Unlocked " + rewards[key] + " " + key)
                    }

                    // Finish is reported only on the first unlock, while the flag is still false,
                    // so repeated unlock callbacks report it once.
                    if (!isRewarded()) {
                        notifyFinishPlaying()
                    }
                    setRewarded(true)
                }

                override fun onRequestPayloadCreated(bytes: ByteArray?) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onRequestPayloadCreated")
                }

                override fun onRequestPayloadCreationFailed(inMobiAdRequestStatus: InMobiAdRequestStatus) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onRequestPayloadCreationFailed")
                }

                override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onAdImpression")
                }

                override fun onAdFetchSuccessful(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onAdFetchSuccessful")
                }

                override fun onAdFetchFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                    //Indicates an ad fetch request has failed
                    LogUtil.d("adfurikun", "${logPrefix()}: InterstitialAdEventListener.onAdFetchFailed")
                }
            }
        }
        // Non-null here because the branch above assigns it whenever it was null.
        return adEventListener!!
    }

    override fun preload() {
        // Resetting the counter gives each preload call the full retry window.
        retryCount = 0
        loadWithRetry()
    }

    override fun isPrepared(): Boolean {
        // A missing ad, never loaded or already destroyed, counts as not ready.
        val isReady = interstitialAd?.isReady ?: false
        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $isReady")
        return isReady
    }

    override fun play() {
        super.play()

        val interstitial = interstitialAd
        // mIsPlaying is set only when an ad object exists to show.
        if (interstitial != null) {
            interstitial.show()
            mIsPlaying = true
        }

    }

    override fun destroy() {
        super.destroy()
        interstitialAd = null
        adEventListener = null
    }

    /**
     * Test mode is not offered through this worker; the test flag still reaches InMobi through
     * setInMobi during init.
     */
    override fun isProvideTestMode(): Boolean = false

    override fun getAdNetworkName(): String = "InMobi"

    override fun getAdNetworkKey(): String = adNetworkKey

    private fun loadWithRetry() {
        // A load already in progress is not started again.
        if (mIsLoading)
        {
            LogUtil.v("adfurikun", logPrefix() + " : preload() already loading. skip")
            return
        }

        if (InMobiSdk.isSDKInitialized()) {
            val context = AdfurikunSdk.getAppContext()
            if (context != null) {
                super.preload()

                // Each load creates a new InMobiInterstitial that replaces the previous one, with
                // the shared listener attached.
                interstitialAd = InMobiInterstitial(context, placementId, getAdEventListener())
                interstitialAd?.load()
            }
        } else if (retryCount * 3000L < retryTimeout * 1000L) {
            // SDK not initialized yet: retry every 3 seconds until the timeout
            retryCount++
            AdfurikunSdk.getMainThreadHandler()?.postDelayed({
                // The loading flag is cleared before re-entering, so the guard at the top does not
                // skip the retry.
                mIsLoading = false
                loadWithRetry()
            }, 3000L)

            // A retry is scheduled while retryCount × 3000 ms stays below retryTimeout seconds.
            // With retryTimeout 10, counts 0, 1, 2 and 3 pass (0, 3000, 6000 and 9000 are below
            // 10000), giving four retries over about 12 s. If the main-thread handler is null, the
            // count still rises but nothing is posted.
            LogUtil.v("adfurikun", logPrefix() + ": !isInitialized() Retry")
        } else {
            // No further attempts run after the timeout; only a new preload call, which resets
            // retryCount, tries again.
            LogUtil.v("adfurikun", logPrefix() + ": Retry Time Out")
        }
    }
}
