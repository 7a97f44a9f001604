package com.lljjcoder.citypickerview.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.lljjcoder.citypickerview.R;

import java.util.Arrays;

/**
 * Stand-in for the city picker: a province list, then that province's cities, from
 * R.array.provinces ("province|city,city"), opening on the given province and city. The wheel's
 * look (text sizes, colours, visible items, cycling) is the real library's; here its setters take
 * the values and draw nothing with them.
 */
public class a_2 {
    private final Context context;
    private final String province;
    private final String city;
    private b_2 listener;

    /**
     * The picker's listener: a() cancelled, a(province, city) chosen.
     */
    public interface b_2 {
        void a();

        void a(String... address);
    }

    /**
     * The picker's builder.
     */
    public static class a_3 {
        private final Context context;
        private String province;
        private String city;

        public a_3(Context context) {
            this.context = context;
        }

        public a_3 a(String titleTextColor) {
            return this;
        }

        public a_3 a(int backgroundColor) {
            return this;
        }

        public a_3 a(boolean showTitle) {
            return this;
        }

        public a_3 b(String province) {
            this.province = province;
            return this;
        }

        public a_3 b(int textColor) {
            return this;
        }

        public a_3 b(boolean provinceCyclic) {
            return this;
        }

        public a_3 c(String city) {
            this.city = city;
            return this;
        }

        public a_3 c(int textSize) {
            return this;
        }

        public a_3 c(boolean cityCyclic) {
            return this;
        }

        public a_3 d(boolean districtCyclic) {
            return this;
        }

        public a_3 d(int visibleItems) {
            return this;
        }

        public a_3 e(int padding) {
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }

    private a_2(a_3 builder) {
        context = builder.context;
        province = builder.province;
        city = builder.city;
    }

    public void a(b_2 listener) {
        this.listener = listener;
    }

    /**
     * Shows the provinces; a choice shows its cities.
     */
    public void a() {
        final String[] rows = context.getResources().getStringArray(R.array.provinces);
        final String[] provinces = new String[rows.length];
        for (int k = 0; k < rows.length; k++) {
            provinces[k] = rows[k].split("\\|")[0];
        }
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(provinces, Arrays.asList(provinces).indexOf(province), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pickCity(provinces[which], rows[which].split("\\|")[1].split(","));
                    }
                })
                .setOnCancelListener(cancelListener())
                .show();
    }

    private void pickCity(final String chosenProvince, final String[] cities) {
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(cities, Arrays.asList(cities).indexOf(city), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.a(chosenProvince, cities[which]);
                    }
                })
                .setOnCancelListener(cancelListener())
                .show();
    }

    private DialogInterface.OnCancelListener cancelListener() {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.a();
            }
        };
    }
}
