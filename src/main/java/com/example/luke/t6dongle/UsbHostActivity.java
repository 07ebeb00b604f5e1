/*
 * A pass-through activity that starts MainActivity only when IsMainClassActive.active is 0,
 * setting it to 2 first so that repeat launches do not open another copy. It always finishes
 * itself at once.
 */
package com.example.luke.t6dongle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class UsbHostActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Log.d("UsbHost", "UsbHostActivity: onCreate");

        if (IsMainClassActive.active == 0) {
            IsMainClassActive.active = 2;
            Intent MainIntent = new Intent(this, MainActivity.class);
            MainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(MainIntent);
        }

        finish();
    }
}
