/*
 * A dialog preference that only shows a stored string: taps never open its dialog, and setText is
 * how the value gets stored.
 */
package com.quararel.sbclient.handlers;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class ShowTextPreference extends DialogPreference {

    public ShowTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    }
    public ShowTextPreference(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public ShowTextPreference(Context context) {
    	this(context, null);
    }

    /**
     * A null text is persisted as "", and dependent preferences are notified again after each
     * write so they can react to the new value.
     */
    public void setText(final String text) {
        persistString(text != null ? text : "");
        notifyDependencyChange(shouldDisableDependents());
    }

    /**
     * The empty body stops DialogPreference from opening its dialog when the preference is tapped.
     */
    @Override
    protected void onClick() {
        // nothing
    }
}
