/*
 * Runs one HTTP request per instance on a shared thread pool and reports the result to a listener
 * exactly once. load() submits the task and arms a watchdog on mHandler. doInBackground opens the
 * connection and, for POST/PUT, writes a JSON body (optionally gzipped). It then hands the
 * connected connection to the overridable task() and fills a GlossomAdsResponse. onPostExecute
 * adds timing and speed, and notifyListener delivers the result, clears request state and cancels
 * the watchdog. Whichever of the watchdog and onPostExecute reaches notifyListener first wins,
 * because the listener is nulled after delivery.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.AsyncTask
import android.os.Handler
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

/**
 * GlossomAdsLoaderは、HTTP Method GET/POST/PUTのリクエスト処理を行うクラスです
 * AsyncTaskでThreadプールを使って、複数のリクエストを並列処理できるようにしています
 */
open class GlossomAdsLoader: AsyncTask<String, Void, GlossomAdsResponse>() {

    enum class HttpMethod{
        GET,
        POST,
        PUT,
        DELETE,
    }
    companion object {
        /**
         * Stored as responseCode when the device reports no network, before any connection is
         * made.
         */
        const val RESPONSE_CODE_OFFLINE = 503
        /**
         * Initial responseCode from createResponse; it stays when no HTTP status was read.
         */
        const val RESPONSE_CODE_UNKNOWN = -1

        //リクエストタイムアウト
        const val FORCE_TIMEOUT_SEC: Long = 45*1000
        /**
         * Given to HttpURLConnection in milliseconds, so 15*1000 is 15 s; clear() restores both
         * defaults.
         */
        const val DEFAULT_READ_TIMEOUT_SEC = 15*1000
        const val DEFAULT_CONNECTION_TIMEOUT_SEC = 15*1000

        /**
         * Core and max pool sizes are both cpuCount + 1, so 4 cores give 5 threads. Further tasks
         * wait in a queue of up to 1000, and beyond that the pool rejects them.
         */
        private val cpuCount = Runtime.getRuntime().availableProcessors()
        private val corePoolSize = cpuCount + 1
        private val maxPoolSize = corePoolSize
        private var executor: ThreadPoolExecutor? = null
        private val threadName = "glossom_ads_loader_thread_name"

        /**
         * Creates the pool lazily, once, and every loader reuses it.
         */
        private fun createExecutor(): ThreadPoolExecutor? {
            if (executor == null) {
                executor = ThreadPoolExecutor(
                    corePoolSize,
                    maxPoolSize,
                    1L,
                    TimeUnit.SECONDS,
                    LinkedBlockingQueue(1000)
                )
            }
            return executor
        }

        //GlossomAdsLoaderの非同期処理
        @JvmStatic
        fun executeOnExecutor(loader: GlossomAdsLoader): Boolean {
            // Returns false when the pool rejects the task or AsyncTask refuses a second
            // execution; load() then arms no watchdog.
            try {
                loader.executeOnExecutor(createExecutor())
            } catch (e: Exception) {
                return false
            }
            return true
        }

        /**
         * Builds "k=v&k2=v2" with values URL-encoded as UTF-8 and keys appended as is; pair order
         * follows HashMap iteration. For example, {a: "x y"} gives "a=x+y", and a null or empty
         * map gives null.
         */
        fun getParameterString(parameterMap: HashMap<String, String>?): String? {
            if (parameterMap == null || parameterMap.isEmpty()) { return null }

            val builder = StringBuilder()
            try {
                parameterMap.keys.iterator().also { iterator ->

                    var isFirst = true
                    while (iterator.hasNext()) {

                        val key = iterator.next()
                        val value = parameterMap[key]

                        // Puts the separator before every pair except the first.
                        if (isFirst) {
                            isFirst = false
                        } else {
                            builder.append("&")
                        }
                        builder.append(key)
                            .append("=")
                            .append(URLEncoder.encode(value, "UTF-8"))
                    }
                }
            } catch (e: UnsupportedEncodingException) {
                // On an encoding failure, whatever was built so far is still returned.
                LogUtil.e("adfurikun", "*****error is " + e.message)
            }
            return builder.toString()
        }


        //リクエスト・タイムオーバー
        private fun onTimeout(loader: GlossomAdsLoader) {
            // With no listener nobody awaits the result, so the timeout does nothing.
            loader.mListener ?: return
            // Closes the connection from the handler's thread while doInBackground may still be
            // using it.
            loader.closeConnection()
            // Reuses the in-flight response so requestUrl is kept; a fresh one is built only when
            // doInBackground has not created one yet.
            val response = loader.response ?: loader.createResponse()
            response.isTimeout = true
            response.isSuccess = false
            response.errorMessage = "network is timeout"
            loader.notifyListener(response)
        }
        /**
         * Values for mBodyCompression; only EVENT_BODY_GZIP changes how the body is sent.
         */
        const val EVENT_BODY_UNCOMPRESSED = 0
        const val EVENT_BODY_GZIP = 1
    }

    open interface OnLoaderFinishListener {
        fun finishLoad(response: GlossomAdsResponse?)
    }

    /**
     * One-shot: notifyListener and clear() null it, so later results are dropped.
     */
    var mListener: OnLoaderFinishListener? = null

    var mUrl: String? = null

    var mHttpMethod: HttpMethod? = null

    private var startTime: Long = 0

    private val zoneId = ""
    private val adId = ""

    private var contentSize: Long = 0

    var mParams: HashMap<String, String>? = null
    var mParamsString: String? = null
    var mJsonObject: JSONObject? = null
    /**
     * Both timeouts start at 0 until clear() runs; HttpURLConnection treats 0 as no timeout.
     */
    var mReadTimeout = 0
    var mConnectionTimeout = 0
    var mBodyCompression = 0

    /**
     * Handler that runs the watchdog; when it is null, no forced timeout is scheduled.
     */
    var mHandler: Handler? = null

    private var timeoutRunnable: Runnable? = null

    private var connection: HttpURLConnection? = null
    private var reader: BufferedReader? = null

    /**
     * The response being built, shared with onTimeout and nulled after delivery.
     */
    private var response: GlossomAdsResponse? = null

    /**
     * Subclasses override this to read the reply from the already-connected connection and fill
     * response. It runs only when online and not cancelled; the default leaves isSuccess false and
     * the code at -1.
     */
    @Throws(IOException::class)
    open fun task(connection: HttpURLConnection?,
                             response: GlossomAdsResponse?,
                             postData: String?) {}

    /**
     * Nulls both fields, so repeated calls from the timeout and from finally do nothing more.
     */
    private fun closeConnection() {
        try {
            GlossomAdsUtils.close(reader)
            reader = null
            connection?.disconnect()
            connection = null
        } catch (e: Exception) { }
    }

    /**
     * A null method maps to an empty string.
     */
    private fun getHttpMethodName() = when (mHttpMethod) {
        HttpMethod.GET -> { "GET" }
        HttpMethod.POST -> { "POST" }
        HttpMethod.PUT -> { "PUT" }
        HttpMethod.DELETE -> { "DELETE" }
        else -> { "" }
    }

    private val isRunning get() = Status.RUNNING == status

    /**
     * Acts only while running. A cancelled task gets onCancelled instead of onPostExecute, and
     * clear() there drops the listener.
     */
    fun cancel() {
        if (isRunning) cancel(true)
    }

    private fun cancelTimeout() {
        if (timeoutRunnable!= null && mHandler != null) {
            mHandler?.removeCallbacks(timeoutRunnable)
        }
        timeoutRunnable = null
    }

    override fun doInBackground(vararg param: String): GlossomAdsResponse {
        startTime = System.currentTimeMillis()

        // Must run before URL(mUrl) below, because createResponse appends GET parameters to mUrl.
        val response = createResponse()
        this.response = response

        var error = ""
        var postData: String? = null
        var bodyByte: ByteArray? = null
        try {

            val urlObject = URL(mUrl)
            connection = urlObject.openConnection() as? HttpURLConnection
            var putStream: PrintStream? = null

            connection?.let { con ->
                con.readTimeout = mReadTimeout
                con.connectTimeout = mConnectionTimeout
                con.doInput = true
                con.requestMethod = getHttpMethodName()
                con.instanceFollowRedirects = true

                if (mHttpMethod == HttpMethod.POST || mHttpMethod == HttpMethod.PUT) {
                    con.doOutput = true
                    con.useCaches = false
                    con.setRequestProperty("Content-Type", "application/json")

                    // Body precedence: mParams as JSON, then mParamsString, then mJsonObject.
                    postData = when {
                        !mParams.isNullOrEmpty() -> GlossomAdsUtils.getJsonString(mParams)
                        !mParamsString.isNullOrBlank() -> mParamsString
                        mJsonObject != null -> mJsonObject.toString()
                        else -> null
                    }

                    var postDataSize = 0
                    if (!postData.isNullOrBlank()) {
                        // The body bytes are produced now so the fixed length declared below
                        // matches what is written.
                        if (mBodyCompression == EVENT_BODY_GZIP) {

                            bodyByte = compressGzip(postData)
                            con.setRequestProperty("Content-Encoding", "gzip")
                            postDataSize = bodyByte?.size ?: 0

                        } else {

                            // Counts UTF-8 bytes, not characters, so "あ" counts as 3.
                            postDataSize = postData?.toByteArray()?.size ?: 0
                        }
                    }

                    // Set even for an empty body, which declares a length of 0.
                    con.setFixedLengthStreamingMode(postDataSize)
                }
            }

            // Checks cancellation before any network traffic.
            if (isCancelled) {
                return response
            }

            if (GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {

                connection?.connect()

                if (mHttpMethod == HttpMethod.POST || mHttpMethod == HttpMethod.PUT) {
                    if (!postData.isNullOrBlank()) {
                        putStream = PrintStream(connection?.outputStream)
                        if (mBodyCompression == EVENT_BODY_GZIP) {
                            putStream.write(bodyByte)
                        } else {
                            putStream.print(postData)
                        }
                        putStream.flush()
                        putStream.close()
                    }
                }

                if (isCancelled) {
                    return response
                }

                // downloadedSize comes from Content-Length, which is -1 when unknown;
                // onPostExecute raises that to 0.
                task(connection, response, postData)
                response.downloadedSize = connection?.contentLength ?: 0
                // The success path leaves errorMessage unset; finally still closes the connection.
                return response
            } else {
                response.isSuccess = false
                response.responseCode = RESPONSE_CODE_OFFLINE
                error = "network is offline"
            }
        } catch (e: SocketTimeoutException) {

            // Covers connect and read socket timeouts, separate from the 45 s watchdog.
            response.isTimeout = true
            error = "network is timeout"

        } catch (e: StackOverflowError) {

            val message = e.message
            error = message ?: ""

        } catch (e: OutOfMemoryError) {

            val message = e.message
            error = message ?: ""

        } catch (e: Exception) {

            // For other failures, records the status code and replaces the stack trace text with
            // the server's error body when it can be read.
            error = GlossomAdsUtils.printStackTrace(e)
            connection?.let { con ->
                try {
                    response.downloadedSize = con.contentLength
                    response.responseCode = con.responseCode

                    // If errorStream is null, the inner catch records that exception instead.
                    con.errorStream.also { errorStream ->
                        val bufReader = BufferedReader(InputStreamReader(errorStream)).also {
                            reader = it
                        }
                        val builder = StringBuilder().also {
                            while (true) {
                                val line = bufReader.readLine() ?: break
                                it.append(line)
                            }
                        }
                        error = builder.toString()
                    }
                } catch (ee: Exception) {
                    error = GlossomAdsUtils.printStackTrace(ee)
                }
            }

        } finally {
            // Runs on every exit, including the early cancelled and successful returns.
            closeConnection()
        }
        response.errorMessage = error

        return response
    }

    /**
     * clear() drops the listener, so a cancelled request reports nothing.
     */
    override fun onCancelled() {
        clear()
    }
    /**
     * Returns null for blank input or when compression throws.
     */
    private fun compressGzip(string: String?): ByteArray? {
        if (string.isNullOrBlank()) return null
        return try {
            ByteArrayOutputStream().also { byteArrayOutputStream ->
                val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
                val bytes = string.toByteArray()
                gzipOutputStream.write(bytes)
                // Closing writes the gzip trailer before the bytes are taken.
                gzipOutputStream.close()
            }.toByteArray()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Shares this instance's lock with notifyListener.
     */
    @Synchronized
    private fun scheduleTimeout() {
        if (null == timeoutRunnable) {
            timeoutRunnable = Runnable { onTimeout(this) }
        }
        if (timeoutRunnable != null && mHandler != null) {
            mHandler?.let { handler ->
                handler.removeCallbacks(timeoutRunnable)
                // postDelayed takes milliseconds, so 45*1000 is 45 s after load(), regardless of
                // the socket timeouts.
                handler.postDelayed(timeoutRunnable, FORCE_TIMEOUT_SEC)
            }
        }
    }

    private fun createResponse(): GlossomAdsResponse {
        val response = GlossomAdsResponse()
        response.contentSize = contentSize.toInt()
        response.zoneId = zoneId
        response.adId = adId
        response.isSuccess = false
        response.responseCode = RESPONSE_CODE_UNKNOWN

        if (mHttpMethod == HttpMethod.GET) {
            if (!mParams.isNullOrEmpty()) {
                mUrl = "$mUrl?${getParameterString(mParams)}"
            } else if (!mParamsString.isNullOrBlank()) {
                mUrl = "$mUrl?$mParamsString"
            }
        }
        response.requestUrl = mUrl
        return response
    }
    /**
     * Entry point: configure the m-fields first, then call this; false means the task was not
     * submitted.
     */
    fun load(): Boolean {
        val result = executeOnExecutor(this)
        if (result) {
            scheduleTimeout()
        }
        return result
    }

    /**
     * Resets request settings to defaults; mHandler and mBodyCompression are left unchanged.
     */
    fun clear() {
        mListener = null

        mUrl = null
        mHttpMethod = null

        mParamsString = null

        mParams = null
        mJsonObject = null
        mReadTimeout = DEFAULT_READ_TIMEOUT_SEC
        mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT_SEC
    }

    fun setOnLoaderFinishListener(listener: OnLoaderFinishListener?) {
        this.mListener = listener
    }

    /**
     * Runs on the main thread; elapsedTime is in seconds.
     */
    override fun onPostExecute(response: GlossomAdsResponse) {

        response.also {
            it.elapsedTime = (System.currentTimeMillis() - startTime) / 1000f

            // Turns an unknown length (-1) into 0, which also skips the speed calculation.
            if (it.downloadedSize < 0) {
                it.downloadedSize = 0
            }

            // Speed is in MB/s. For example, 2,000,000 bytes over 4 s gives 2 MB / 4 = 0.5.
            if (it.downloadedSize > 0) {
                val divider = it.elapsedTime
                val megabyte = (it.downloadedSize / 1000f) / 1000f
                it.speed = (1/divider)*megabyte
            }
            notifyListener(it)
        }
    }

    /**
     * The lock and the nulled listener make the first caller, the watchdog or onPostExecute, the
     * only one delivered.
     */
    @Synchronized
    private fun notifyListener(response: GlossomAdsResponse?) {
        mListener?.let {
            it.finishLoad(response)
        }
        mListener = null

        mJsonObject = null
        mParams?.clear()
        mParams = null
        this.response = null
        // Stops a watchdog that has not fired yet.
        cancelTimeout()
    }
}
