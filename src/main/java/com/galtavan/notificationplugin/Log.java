/*
 * Accepts debug messages with a context and discards them, since d has an empty body.
 */
package com.galtavan.notificationplugin;

import android.content.Context;

public class Log {
    public static void d(Context context, String log)
    {
    }
}
