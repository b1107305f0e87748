package com.jalnetra.wearlibrary.wear.util;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Passes serializable objects through intents as serialized bytes, so the receiving activity reads
 * them back with the app's own class loader. A null value puts no extra and reads back as null.
 */
public class IntentHelper {

    public static void putExtra(Intent intent, String key, Serializable value) {
        if (value == null) {
            intent.removeExtra(key);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            intent.putExtra(key, bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize extra " + key, e);
        }
    }

    public static Object getObject(Intent intent, String key) {
        byte[] data = intent == null ? null : intent.getByteArrayExtra(key);
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
