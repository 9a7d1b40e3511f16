/*
 * Three activation modes, each with the string code "1", "2" or "3"; BaseActivity compares its
 * stored activationType against VOUCHER_BASED's value.
 */
package com.telbeza.lonestar.activities;

enum ActivationType {
    SERIAL_NUMBER_BASED("1"),
    VOUCHER_BASED("2"),
    SERIALNUMBER_VOUCHER_BASED("3");

    public final String value;

    ActivationType(String value) {
        this.value = value;
    }
}
