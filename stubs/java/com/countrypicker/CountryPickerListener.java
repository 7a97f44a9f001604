package com.countrypicker;

/**
 * Stand-in for the country picker's listener: the chosen country's name, code and dialling code.
 */
public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flag);
}
