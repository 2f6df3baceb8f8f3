/*
 * Holds one bitmap load request (path, scale, horo, target image id, sender), plus its decoded
 * bitmap and its running and decode-error flags.
 */
package com.sytetro.mtlib;

import android.graphics.Bitmap;

/**
 * 非同期ビットマップタスク
 */
public class AsyncBitmapTask {
    public Bitmap bitmap;
    public int imageId;

    public String path;
    public float scale;
    public boolean horo;

    public int sender;

    public boolean running;       // 実行中フラグ
    public boolean isDecodeError; // デコードエラーフラグ

    public AsyncBitmapTask() {
        this.running = false;
        this.isDecodeError = false;
    }
}
