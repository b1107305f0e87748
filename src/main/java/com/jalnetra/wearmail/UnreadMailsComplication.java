package com.jalnetra.wearmail;

import com.jalnetra.wearlibrary.wear.complications.ComplicationProviderServiceBase;

/**
 * Serves the unread mail count that MailApi sets under UNREAD_MAILS_COMPLICATION.
 */
public class UnreadMailsComplication extends ComplicationProviderServiceBase {

    public UnreadMailsComplication() {
        super();
    }

    @Override
    protected String getComplication() {
        return MailApi.UNREAD_MAILS_COMPLICATION;
    }
}
