/*
 * Implemented by a host that opens a drawer for the given container view.
 */
package com.telbeza.lonestar.activities;

import android.view.View;

public interface DrawerHost {
    void openDrawer(View mContainer);
}
