/*
 * Activity whose creation builds the rating dialog through AppGoodDialog.showDialog and shows it
 * at once; it sets no content view of its own.
 */
package top.drararen.blackboxa;

import android.app.Activity;
import android.os.Bundle;

import top.drararen.blackboxa.util.AppGoodDialog;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGoodDialog.showDialog(this).setShow();
    }
}
