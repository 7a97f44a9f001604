package com.e.a;

/**
 * Stand-in for the country picker's listener: the chosen country's name, code and dialling code.
 */
public interface d {
    void a(String name, String code, String dialCode, int flag);
}
