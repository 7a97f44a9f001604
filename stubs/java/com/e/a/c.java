package com.e.a;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * Stand-in for the country picker: a list dialog of the countries in R.array.countries
 * ("name|code|dialling code"), handing the choice to the listener.
 */
public class c extends DialogFragment {
    private d listener;

    public static c a(String title) {
        c picker = new c();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        picker.setArguments(arguments);
        return picker;
    }

    public void a(d listener) {
        this.listener = listener;
    }

    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    public void a() {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] countries = getResources().getStringArray(R.array.countries);
        String[] names = new String[countries.length];
        for (int k = 0; k < countries.length; k++) {
            names[k] = countries[k].split("\\|")[0];
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] country = countries[which].split("\\|");
                        listener.a(country[0], country[1], country[2], 0);
                    }
                })
                .create();
    }
}
