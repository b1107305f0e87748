/*
 * Adds a background close to the plain JavaMail IMAP store when the store object is finalized.
 * close() runs on a separate thread named "IMAP Session Closer", off the finalizer thread. Errors
 * from close() are swallowed, and each finalize() call starts a fresh thread.
 */
package com.jalnetra.wearmail;

import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.MethodMetadata;
import com.sun.mail.imap.IMAPStore;

import javax.mail.Session;
import javax.mail.URLName;

@ClassMetadata(clazz = 5531429503787584995L, container = 5531429503787584995L, user = true)
public class A4IMAPStore extends IMAPStore {

    @MethodMetadata(method = -4643041022769993732L)
    public A4IMAPStore(Session session, URLName urlname) {
        super(session, urlname);
    }

    @MethodMetadata(method = -991027865799978251L)
    @SuppressWarnings("unchecked")
    @Override
    protected void finalize() throws Throwable {
        // close the store on its own thread instead of the finalizer thread
        Thread theThread = new Thread(new Runnable() {
            @MethodMetadata(method = 1404504405511613443L)
            @Override
            public void run() {
                try {
                    A4IMAPStore.this.close();
                } catch (Throwable e) {
                }
            }

        }, "IMAP Session Closer");
        // Nothing waits on or keeps this thread, so finalize() returns at once.
        theThread.start();
    }
}
