/*
 * Passes debug, info, warning and error messages with their tag to the android.util.Log call of
 * the same level, adding nothing.
 */
package jp.selvedex.mle.pmg.player.utils;

import android.util.Log;

/**
 * ライブラリ内のログ出力 (android.util.Log へ出力する)
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
