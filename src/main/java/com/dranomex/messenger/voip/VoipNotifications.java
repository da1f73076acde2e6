/*
 * Logs the given value under the tag Echo and returns it unchanged.
 */
package com.dranomex.messenger.voip;

import android.util.Log;

public class VoipNotifications {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
