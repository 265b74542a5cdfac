package com.tencent.mm.opensdk.modelbiz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import app.theme.ThemeColors;

/**
 * Small helpers shared by many adapters and dialogs.
 */
public final class a_2 {

    private a_2() {
    }

    /** Inflates a list row for onCreateViewHolder. */
    public static View o(ViewGroup parent, int layout, ViewGroup root, boolean attach) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, root, attach);
    }

    /**
     * Gives {@code button} the secondary accent colour and returns the dialog's button
     * {@code which}, which the caller colours next.
     */
    public static Button p(ThemeColors theme, Button button, AlertDialog dialog, int which) {
        button.setTextColor(theme.secondaryAccentColor());
        return dialog.getButton(which);
    }

    /** The text of a field whose EditText the caller has checked. */
    public static String q(TextInputLayout layout) {
        return layout.getEditText().getText().toString();
    }
}
