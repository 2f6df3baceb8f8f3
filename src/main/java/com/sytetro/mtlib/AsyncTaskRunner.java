/*
 * Runs HTTP requests, bitmap decodes and file downloads on new threads, and hands their results
 * back through static synchronized lists that the caller polls through the getters. Each worker
 * appends one result object to its done list. The exception is a failed bitmap decode, which only
 * sets isDecodeError on the request. POST requests are serialized by _isConnecting: a POST made
 * while another is in flight is queued, and the worker does not start the next one, so the caller
 * must drain the queue with existsRequestConnectTask, getNextConnectPostSender and
 * nextConnectPost. Bitmap requests are likewise only queued by putLoadBitmapAsync until the caller
 * passes each one to startLoadBitmapAsync, and no code here removes entries from the done lists.
 */
package com.sytetro.mtlib;

import android.graphics.Bitmap;

import com.sytetro.mtlib.debug.DLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AsyncTaskRunner {
    /**
     * Set before a POST thread starts and cleared by that thread after its result is queued;
     * connectPost reads it to decide between running and queuing.
     */
    private static volatile boolean _isConnecting = false;
    /**
     * POST requests that arrived while another was in flight, in FIFO order: added at the tail and
     * taken from index 0.
     */
    private static List<RequestConnectTask> _requestConnectTaskList = Collections.synchronizedList(new LinkedList<RequestConnectTask>());
    public static List<Task> getDoneConnectTaskList() { return _doneConnectTaskList; }
    /**
     * Finished GET and POST results, appended from worker threads; consumers read them through
     * getDoneConnectTaskList and must remove what they handle.
     */
    private static List<Task> _doneConnectTaskList = Collections.synchronizedList(new LinkedList<Task>());

    /**
     * Filled by putLoadBitmapAsync; nothing in this class starts or removes these tasks.
     */
    private static List<AsyncBitmapTask> _bitmapTaskList = Collections.synchronizedList(new LinkedList<AsyncBitmapTask>());
    public static List<AsyncBitmapTask> getBitmapTaskList() { return _bitmapTaskList; }

    /**
     * Receives only successful decodes, as copies of the request; failed requests never appear
     * here.
     */
    private static List<AsyncBitmapTask> _doneBitmapTaskList = Collections.synchronizedList(new LinkedList<AsyncBitmapTask>());
    public static List<AsyncBitmapTask> getDoneBitmapTaskList() { return _doneBitmapTaskList; }

    private static List<TaskDownload> _downloadTaskList = Collections.synchronizedList(new LinkedList<TaskDownload>());
    public static List<TaskDownload> getDownloadTaskList() { return _downloadTaskList; }

    private static List<TaskDownload> _doneDownloadTaskList = Collections.synchronizedList(new LinkedList<TaskDownload>());
    public static List<TaskDownload> getDoneDownloadTaskList() { return _doneDownloadTaskList; }
    /**
     * 通信中かどうかチェック
     * @return true:通信中 false:通信していない
     */
    public static boolean isConnecting() { return _isConnecting; }

    /**
     * Httpリクエスト GET通信
     * @param url リクエストurl
     * @param sender 送信者ID
     */
    public static void connectGet(final String url, final int sender) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] result = HttpUtil.connectGet(url);
                if(result != null) {
                    // 成功
                    DLog.d("connectGet:CONNECT_GET FINISHED: %s", url);
                }
                // On failure errorType becomes 1 and result becomes a one-byte array, so every
                // queued Task carries a non-null payload.
                int errorType = 0;
                if(result == null) {
                    // 失敗
                    errorType = 1;
                    DLog.d("connectGet:CONNECT_GET ERROR: %s", url);
                    result = new byte[1];
                }
                _doneConnectTaskList.add(new Task(Task.TASK_TYPE_CONNECT_GET, url, result, errorType, sender));
            }
        }).start();
    }

    /**
     * 送信タスクチェック
     * @return true:次の送信タスクがある false:次の送信タスクはない(終了)
     */
    public static boolean existsRequestConnectTask() { return !_requestConnectTaskList.isEmpty(); }

    /**
     * 次の送信タスクの送信者ID取得
     * @return 送信者ID
     */
    public static int getNextConnectPostSender() {
        // Throws on an empty queue, so callers check existsRequestConnectTask first.
        if(_requestConnectTaskList.isEmpty()) {
            DLog.e("タスクリストが空です");
            throw new RuntimeException();
        }
        RequestConnectTask requestTask = _requestConnectTaskList.get(0);
        return requestTask.sender;
    }

    /**
     * 次のリクエスト実行
     */
    public static void nextConnectPost() {
        if(_requestConnectTaskList.isEmpty()) {
            DLog.e("通信予約リストが空です。");
            throw new RuntimeException();
        }
        // The head is removed before connectPost runs, so if another POST is still in flight it
        // goes back to the tail: queue [A, B] becomes [B, A].
        RequestConnectTask requestTask = _requestConnectTaskList.remove(0);
        connectPost(requestTask.url, requestTask.param, requestTask.sender);
    }

    /**
     * Httpリクエスト POST通信
     * @param url リクエストurl
     * @param param リクエストパラメータ
     * @param sender 送信者ID
     */
    public static void connectPost(final String url, final String param, final int sender) {
        if(_isConnecting) {
            DLog.w("<> 通信中です。_lastUrl:[%s]", _lastUrl);
            DLog.w("<>   通信予約: url:[%s] param:[%s], sender:%d", url, param, sender);
            _requestConnectTaskList.add(new RequestConnectTask(url, param, sender));
        }
        else {
            DLog.d("connectPost:url:%s", url);
            // Set on the calling thread before the worker starts, so a second connectPost made
            // right after this one is queued instead of run in parallel.
            _isConnecting = true;
            _lastUrl = url;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] result = HttpUtil.connectPost(url, param);
                    if(result != null) {
                        // 成功
                        DLog.d("connectPost: done(size:%d) url:[%s]", result.length, url);
                    }

                    int errorType = 0;
                    if(result == null) {
                        // 失敗
                        DLog.d("connectPost:ERROR: url:[%s]", url);
                        errorType = 1;
                        result = new byte[1];
                    }

                    _doneConnectTaskList.add(new Task(Task.TASK_TYPE_CONNECT_POST, url, result, errorType, sender));
                    // Cleared only after the result is added, so a caller that sees the result may
                    // still briefly read isConnecting() as true.
                    _isConnecting = false;
                }
            }).start();
        }
    }
    /**
     * URL of the POST currently or last in flight; read only by the busy-state log.
     */
    private static String _lastUrl;

    /**
     * ビットマップタスク追加(開始)
     * @param imageId 受け皿のImageId
     * @param path ファイルパス
     * @param scale スケール
     * @param horo
     * @param sender 送信者ID
     */
    public static void putLoadBitmapAsync(int imageId, String path, float scale, boolean horo, int sender) {
        AsyncBitmapTask task = new AsyncBitmapTask();
        task.imageId = imageId;
        task.path = path;
        task.scale = scale;
        task.horo = horo;
        task.sender = sender;
        // Only queues the request; decoding begins when the caller hands this task to
        // startLoadBitmapAsync.
        _bitmapTaskList.add(task);
    }

    /**
     * ビットマップの非同期読み込み処理を開始する
     * @param task 非同期ビットマップタスク
     */
    public static void startLoadBitmapAsync(final AsyncBitmapTask task) {
        DLog.d("loadBitmapAsync path:[%s], sender:%d", task.path, task.sender);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result goes into a fresh task object, so the request object passed in never
                // reaches the done list.
                AsyncBitmapTask doneTask = new AsyncBitmapTask();
                Bitmap bmp = ResourceReader.loadBitmap(task.path);

                if(bmp == null) {
                    DLog.e("デコードに失敗しました: [%s]", task.path);
                    // The failure is recorded on the caller's request object and nothing is
                    // queued, so the caller must watch isDecodeError to learn the load ended.
                    task.isDecodeError = true;
                }
                else {
                    DLog.d("ビットマップ読み込みました: [%s]", task.path);
                    doneTask.bitmap = bmp;
                    doneTask.imageId = task.imageId;
                    doneTask.path = task.path;
                    doneTask.scale = task.scale;
                    doneTask.horo = task.horo;
                    doneTask.sender = task.sender;
                    _doneBitmapTaskList.add(doneTask);
                }
            }
        }).start();
    }

    /**
     * The errorType returned by ResourceDownloader is passed through unchanged, and every call
     * queues exactly one TaskDownload.
     */
    public static void download(final String url, final String filepath, final int sender) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int errorType = ResourceDownloader.download(url, filepath);
                _doneDownloadTaskList.add(new TaskDownload(url, filepath, errorType, sender));
            }
        }).start();
    }
}
