package com.lornevio.tellmeplus.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to communicate data between activities.
 */
public final class CommonUtilities
{
    public static final String  SENDER_ID               = "YOUR_GCM_SENDER_ID";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String  DISPLAY_MESSAGE_ACTION  = "com.lornevio.tellmeplus.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String  EXTRA_MESSAGE           = "message";

    /**
     * Notifies UI to display a message.
     * 
     * @param context
     *            application's context.
     * @param message
     *            message to be displayed.
     */
    public static void displayMessage(Context context, String message)
    {
        // Receivers must register for DISPLAY_MESSAGE_ACTION and read the text under
        // EXTRA_MESSAGE; renaming either constant breaks them.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // The broadcast is sent without a permission, so any receiver registered for this action
        // gets the message.
        context.sendBroadcast(intent);
    }
}
