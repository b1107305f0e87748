/*
 * Gives the application-wide Context for any Context it is passed.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;

public class AndroidHelper
{
    public static Context getApplicationContext(Context context)
    {
        return context.getApplicationContext();
    }
}
