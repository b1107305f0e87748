package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;

public class AndroidHelper
{
    /**
     * The application context, or the given context itself where there is none (as in tests).
     */
    public static Context getApplicationContext(Context context)
    {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
