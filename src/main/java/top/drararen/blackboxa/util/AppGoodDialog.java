/*
 * Builds a five-star rating dialog with exit and cancel buttons. showDialog inflates the layout,
 * stores the dialog and its views in static fields, wires every click handler and returns the
 * dialog, which callers then show through setShow. Tapping a star fills that many stars and, after
 * 250 ms, closes the dialog and resets the stars through homing. Stars one to four then open a
 * feedback email draft; star five opens the app's store page and records in shared preferences
 * that the app was rated and when.
 */
package top.drararen.blackboxa.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.app.AppManager;

public class AppGoodDialog extends Dialog {
    /**
     * Holds the dialog from the latest showDialog call; the click handlers, setShow and setCancel
     * all act on this field rather than on their own instance.
     */
    private static AppGoodDialog dialog;
    private static TextView btn_cancel;
    /**
     * Star images one to five; a tap on star n fills stars 1 to n with tips_start_fill and sets
     * the rest to tips_start, so star3 fills three and empties two.
     */
    private static ImageView star1;
    private static ImageView star2;
    private static ImageView star3;
    private static ImageView star4;
    private static ImageView star5;

    public AppGoodDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static AppGoodDialog showDialog(Activity context) {
        dialog = new AppGoodDialog(context, R.style.AppGoodDialog);
        View root = LayoutInflater.from(context).inflate(R.layout.app_good_dialog, null);
        dialog.setContentView(root);
        // Outside taps do not close the dialog, so it only closes through exit, cancel or a star.
        dialog.setCanceledOnTouchOutside(false);
        btn_cancel = root.findViewById(R.id.btn_cancel);
        star1 = root.findViewById(R.id.star1);
        star2 = root.findViewById(R.id.star2);
        star3 = root.findViewById(R.id.star3);
        star4 = root.findViewById(R.id.star4);
        star5 = root.findViewById(R.id.star5);
        // Exit closes the dialog and moves the whole task to the background instead of finishing
        // the activity.
        root.findViewById(R.id.btn_exit).setOnClickListener(view -> {
            dialog.dismiss();
            context.moveTaskToBack(true);
        });

        btn_cancel.setOnClickListener(view -> dialog.dismiss());

        star1.setOnClickListener(view -> {
            star1.setBackgroundResource(R.mipmap.tips_start_fill);
            star2.setBackgroundResource(R.mipmap.tips_start);
            star3.setBackgroundResource(R.mipmap.tips_start);
            star4.setBackgroundResource(R.mipmap.tips_start);
            star5.setBackgroundResource(R.mipmap.tips_start);
            // The 250 ms delay keeps the filled stars visible before the dialog closes; the
            // no-argument Handler binds to the looper of the calling thread, which is the main
            // thread inside a click handler.
            new Handler().postDelayed(() -> {
                dialog.dismiss();
                // Resetting the stars before the email step means the dialog starts empty when it
                // is shown again.
                homing();
                sendEmail(context);
            },  250);
        });
        star2.setOnClickListener(view -> {
            star1.setBackgroundResource(R.mipmap.tips_start_fill);
            star2.setBackgroundResource(R.mipmap.tips_start_fill);
            star3.setBackgroundResource(R.mipmap.tips_start);
            star4.setBackgroundResource(R.mipmap.tips_start);
            star5.setBackgroundResource(R.mipmap.tips_start);
            new Handler().postDelayed(() -> {
                dialog.dismiss();
                homing();
                sendEmail(context);
            }, 250);
        });
        star3.setOnClickListener(view -> {
            star1.setBackgroundResource(R.mipmap.tips_start_fill);
            star2.setBackgroundResource(R.mipmap.tips_start_fill);
            star3.setBackgroundResource(R.mipmap.tips_start_fill);
            star4.setBackgroundResource(R.mipmap.tips_start);
            star5.setBackgroundResource(R.mipmap.tips_start);
            new Handler().postDelayed(() -> {
                dialog.cancel();
                homing();
                sendEmail(context);
            }, 250);
        });
        star4.setOnClickListener(view -> {
            star1.setBackgroundResource(R.mipmap.tips_start_fill);
            star2.setBackgroundResource(R.mipmap.tips_start_fill);
            star3.setBackgroundResource(R.mipmap.tips_start_fill);
            star4.setBackgroundResource(R.mipmap.tips_start_fill);
            star5.setBackgroundResource(R.mipmap.tips_start);
            new Handler().postDelayed(() -> {
                dialog.cancel();
                homing();
                sendEmail(context);
            }, 250);
        });
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                star1.setBackgroundResource(R.mipmap.tips_start_fill);
                star2.setBackgroundResource(R.mipmap.tips_start_fill);
                star3.setBackgroundResource(R.mipmap.tips_start_fill);
                star4.setBackgroundResource(R.mipmap.tips_start_fill);
                star5.setBackgroundResource(R.mipmap.tips_start_fill);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Tries the store app's market link first; if no activity can handle it,
                        // the catch block opens the store's web page for the same package id.
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // NO_HISTORY keeps the store screen out of the back stack, and
                        // NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            context.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id="+context.getPackageName())));
                        }
                        // Seconds since the epoch, zero-padded to ten digits, so 1700000000123 ms
                        // is stored as the string "1700000000".
                        long unixTime = System.currentTimeMillis() / 1000;
                        String unixTimeString = String.format("%010d", unixTime);
                        // Records the rating under appraiseDate and is_appraise; apply writes the
                        // change to disk asynchronously.
                        SharedPreferences.Editor editor = AppManager.getMRateSharedPreferences().edit();
                        editor.putString("appraiseDate", unixTimeString);
                        editor.putBoolean("is_appraise", true);
                        editor.apply();
                        // Only the five-star path skips sendEmail, because the store page takes
                        // its place.
                        dialog.cancel();
                        homing();
                    }
                }, 250);
            }
        });
        return dialog;
    }

    /**
     * Returns all five stars to the empty image, undoing whatever a tap filled.
     */
    private static void homing() {
        star1.setBackgroundResource(R.mipmap.tips_start);
        star2.setBackgroundResource(R.mipmap.tips_start);
        star3.setBackgroundResource(R.mipmap.tips_start);
        star4.setBackgroundResource(R.mipmap.tips_start);
        star5.setBackgroundResource(R.mipmap.tips_start);
    }

    /**
     * Cancels the static dialog, which is the one from the latest showDialog call.
     */
    public void setCancel() {
        dialog.cancel();
    }

    /**
     * Shows the static dialog; showDialog only builds it, so a caller must call this to display
     * it.
     */
    public void setShow() {
        dialog.show();
    }

    /**
     * Opens a mailto draft whose subject is the app name plus "Feedback/Suggestion". The body is
     * prefilled with the app version name and the Android release, and ends with a blank feedback
     * section for the user's text.
     */
    private static void sendEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:feedback@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " Feedback/Suggestion");
        intent.putExtra(Intent.EXTRA_TEXT, "\n『" + context.getString(R.string.app_name) + "』: "+ AppUtils.getAppVersionName()+
                "\n\n『Android』 : "+ Build.VERSION.RELEASE+
                "\n\n『Feedback & Opinion』:");
        // If no app can handle the mailto intent, the exception is swallowed, so a tap on stars
        // one to four still ends quietly.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No email app is installed; the dialog has closed and the app goes on.
        }
    }
}
