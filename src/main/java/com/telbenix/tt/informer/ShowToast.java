/*
 * Shows a toast at the given gravity with no offset; any nonzero isLong gives LENGTH_LONG, so
 * passing LENGTH_SHORT, which is 0, keeps it short.
 */
package com.telbenix.tt.informer;

import android.content.Context;
import android.widget.Toast;

public class ShowToast {

    public void Show(Context cnt, String text, int gravity, int isLong){
        int longLegth = Toast.LENGTH_SHORT;

        if(isLong != 0){
            longLegth = Toast.LENGTH_LONG;
        }

        Toast toast = Toast.makeText(cnt, text, longLegth);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
