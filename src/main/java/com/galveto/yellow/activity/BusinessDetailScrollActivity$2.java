package com.galveto.yellow.activity;

import android.content.DialogInterface;

/**
 * Cancel button of the number chooser; it only dismisses the dialog.
 */
class BusinessDetailScrollActivity$2 implements DialogInterface.OnClickListener {
    final BusinessDetailScrollActivity activity;

    BusinessDetailScrollActivity$2(BusinessDetailScrollActivity businessdetailscrollactivity) {
        activity = businessdetailscrollactivity;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
    }
}
