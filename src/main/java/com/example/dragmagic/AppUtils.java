/*
 * Returns the running Application by calling ActivityThread.currentApplication through reflection,
 * and rethrows any reflective failure as an unchecked IllegalStateException.
 */
package com.example.dragmagic;

import android.app.Application;

/**
 * 应用工具类
 */
public class AppUtils {

    /**
     * 当前运行的Application，由ActivityThread取得
     */
    public static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
