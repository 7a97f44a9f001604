package com.countrypicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Stand-in for the country picker: a list dialog of the countries in R.array.countries
 * ("name|code|dialling code"), handing the choice to the listener.
 */
public class CountryPicker extends DialogFragment {
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        picker.setArguments(arguments);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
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
                        listener.onSelectCountry(country[0], country[1], country[2], 0);
                    }
                })
                .create();
    }
}
