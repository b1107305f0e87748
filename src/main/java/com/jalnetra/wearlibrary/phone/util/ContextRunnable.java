package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;

/**
 * A piece of work that needs a Context when it finally runs (e.g. deferred until the user is present).
 */
public interface ContextRunnable
{
    void run(Context context);
}
