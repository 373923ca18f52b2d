package com.eldero.android.complat.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents that open the dialler, the SMS app and the mail app with an address filled in.
 */
public class IntentUtils {

    public static Intent getDialIntent(String phoneNumber) {
        // ACTION_DIAL fills in the number without calling. A null argument becomes "tel:null".
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
    }

    public static Intent getSendSmsIntent(String phoneNumber) {
        // SENDTO with smsto: or mailto: reaches only apps that handle that scheme.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
    }

    public static Intent getSendMailIntent(String address) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
    }
}
