/*
 * Gives fragments the host activity's current product API.
 */
package com.telbeza.lonestar.fragments;

import com.telbeza.lonestar.remote.TitleManagerApi;

public interface LicenseProvider {

    public TitleManagerApi getProduct();
}
