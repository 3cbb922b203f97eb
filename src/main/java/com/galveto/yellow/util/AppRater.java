package com.galveto.yellow.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.galveto.yellow.R;

/**
 * Decides when to ask for a store rating. Its state lives in the "apprater" preferences file.
 */
public class AppRater
{

    /**
     * Checks to see if we should show the prompt yet. It will only show the prompt once
     * the app has been launched at least 2 times and the
     * current date is atleast one day from the first launch of the app.
     * 
     * @param mContext
     */
    public static void checkAndShowPrompt(Activity mContext) {
        final SharedPreferences pref = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once "dontshowagain" is set, launches are no longer counted and nothing is written.
        if (!pref.getBoolean("dontshowagain", false)) {
            SharedPreferences.Editor editor = pref.edit();
            // Increment launch counter
            long launch_count = pref.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);

            // Get date of first launch
            Long date_firstLaunch = pref.getLong("date_firstlaunch", 0);
            // A stored 0 means no first launch was recorded, so this launch becomes the first.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // Wait for at least 2 launches and one day since the first launch
            if (launch_count >= 2) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int before it is widened to
                // long.
                if (System.currentTimeMillis() >= date_firstLaunch + 
                        1 * (24 * 60 * 60 * 1000)) {
                    showRatePrompt(mContext, editor);
                }
            }         

            // Saves the counter and first-launch date whether or not the prompt was shown.
            editor.commit();
        }
    }

    /**
     * The layout R.layout.dialog_plain must contain btnRate, btnCancel and btnNever. The editor is
     * kept so the Rate and Never buttons can write through it later.
     */
    public static void showRatePrompt(final Activity mContext, final SharedPreferences.Editor editor)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view =        mContext.getLayoutInflater().inflate(R.layout.dialog_plain, null);
        builder.setView(view);

        Button btnRate=(Button)view.findViewById(R.id.btnRate);
        Button btnCancel=(Button)view.findViewById(R.id.btnCancel);
        Button btnNever=(Button)view.findViewById(R.id.btnNever);
        // show() returns the dialog, which the click listeners need in order to dismiss it.
        final AlertDialog dialog = builder.show();

        {

            btnRate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Launch Market
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW);

                    goToMarket.setData(Uri
                            .parse("market://details?id=com.galveto.yellow"));
                    mContext.startActivity(goToMarket);

                    // never show again
                    if(editor!= null){
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }

                    dialog.dismiss();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel changes no preference, so a later launch can prompt again.
                    dialog.dismiss();
                }
            });

            btnNever.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With a null editor the choice is not stored, and the dialog only closes.
                    if(editor!= null){
                        // never show again
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });		
        }


    }
}
