/*
 * Shows a checkbox preference whose title may wrap over several lines instead of being held to
 * one. Each of the four constructors only passes its arguments on to CheckBoxPreference.
 */
package com.pelbenor.muzammilhasbhallah;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Lets the title wrap over several lines
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // The null check covers preference layouts that have no view with the standard title id.
        final TextView textView = (TextView) holder.findViewById(android.R.id.title);
        if(textView != null)
        {
            // This runs on every bind, because views may be reused from other preferences.
            textView.setSingleLine(false);
        }
    }
}
