/*
 * Watch-face complication service that hands its base class the key for the compose-mail
 * complication, defined in MailApi.
 */
package com.jalnetra.wearmail;

import com.jalnetra.wearlibrary.wear.complications.ComplicationProviderServiceBase;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.MethodMetadata;

@ClassMetadata(clazz = 3568295895707157645L, container = 3568295895707157645L, user = true)
public class ComposeMailComplication extends ComplicationProviderServiceBase {

    @MethodMetadata(method = -2239805137189831560L)
    public ComposeMailComplication() {
        super();
    }

    @MethodMetadata(method = -6269812171857569088L)
    @Override
    protected String getComplication() {
        // The base class uses this key to decide which complication the service provides.
        return MailApi.COMPOSE_MAIL_COMPLICATION;
    }
}
