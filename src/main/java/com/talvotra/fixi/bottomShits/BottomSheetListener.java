/*
 * Callbacks for a bottom sheet item pick, showing and dismissal.
 */
package com.talvotra.fixi.bottomShits;

import android.view.MenuItem;

public interface BottomSheetListener {
    void onSheetItemSelected(MenuItem item);
    void onSheetShown();
    void onSheetDismissed(int reason);

}
