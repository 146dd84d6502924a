package com.brivivio.call.and.sms.announcer;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

public class MyApplication extends Application {

    /** The context's current locale, in which MyService speaks. */
    @SuppressWarnings("deprecation")
    public Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }
}
