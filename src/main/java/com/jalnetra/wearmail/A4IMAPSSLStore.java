/*
 * Adds a background close to the JavaMail IMAP-over-SSL store when the store object is finalized.
 * The close runs on a new named thread, so whatever time close() takes happens off the finalizer
 * thread. A flag makes sure a store starts at most one closer thread, even if finalize() runs more
 * than once.
 */
package com.jalnetra.wearmail;

import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;
import com.sun.mail.imap.IMAPSSLStore;

import javax.mail.Session;
import javax.mail.URLName;

@ClassMetadata(clazz = 7470899645926795155L, container = 7470899645926795155L, user = true)
public class A4IMAPSSLStore extends IMAPSSLStore {

    /**
     * Set on the first finalize() call and never cleared, so later calls do nothing.
     */
    @FieldMetadata(field = 11402902629111515L)
    private boolean finalizeCloseScheduled;

    @MethodMetadata(method = -23252676176750256L)
    public A4IMAPSSLStore(Session session, URLName urlname) {
        super(session, urlname);
    }

    @MethodMetadata(method = 1591786531542672881L)
    @SuppressWarnings("unchecked")
    @Override
    protected void finalize() throws Throwable {
        // a close is already scheduled, nothing more to do
        if (!finalizeCloseScheduled) {
            // Set before the thread starts, so a second finalize() call sees true and skips.
            finalizeCloseScheduled = true;
            // close the store on its own thread instead of the finalizer thread
            Thread theThread = new Thread(new Runnable() {
                @MethodMetadata(method = 999915597134347887L)
                @Override
                public void run() {
                    try {
                        // Any Throwable from close() is swallowed, so a failed close only ends
                        // this thread.
                        A4IMAPSSLStore.this.close();
                    } catch (Throwable e) {
                    }
                }

            }, "IMAP SSL Session Closer");
            theThread.start();
        }
    }

}
