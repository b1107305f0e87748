package com.jalnetra.wearlibrary.phone.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A DialogFragment whose dialog is built in place by an anonymous Content. From targetSdk 26 on the
 * framework only shows public static DialogFragment classes, so anonymous DialogFragments hand their work
 * to this one.
 */
public class InPlaceDialogFragment extends DialogFragment
{
    public static abstract class Content
    {
        private InPlaceDialogFragment fragment;

        public abstract Dialog onCreateDialog(Bundle savedInstanceState);

        public void onDismiss(DialogInterface dialog)
        {
        }

        protected Activity getActivity()
        {
            return fragment.getActivity();
        }

        public void show(FragmentManager fragmentManager, String tag)
        {
            fragment = new InPlaceDialogFragment();
            fragment.content = this;
            fragment.show(fragmentManager, tag);
        }
    }

    private Content content;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // re-created by the framework (e.g. on rotation): the content went with the old instance
        if (content == null)
        {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return content.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        content.onDismiss(dialog);
    }
}
