/*
 * Lets the user choose an output resolution and a JPEG quality, writing each choice into the
 * static resolution_setting and encoder_quality fields as soon as a radio button changes. onCreate
 * labels the buttons and checks the ones that match the current values. The OK button, shown only
 * while DongleService runs, stops the service and reopens MainActivity on a cleared task. The
 * menu's return item reopens MainActivity only when the service is not running, and finishes this
 * activity in both cases. GetCpuHardWare reads a single field from /proc/cpuinfo.
 */
package com.example.luke.t6dongle;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingActivity extends Activity {

    private RadioButton mysetting1;
    private RadioGroup rgroup;
    private TextView setting_msg;
    private TextView setting_msg2;
    private Button buttonok;
    private RadioGroup rgroup2;
    private Context context;

    /**
     * Runs cat on /proc/cpuinfo and returns the trimmed text after the first colon of the first
     * line containing key; it returns an empty string when no line matches or reading fails.
     */
    public String GetCpuHardWare(String key) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo ");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(key)) {
                    // A limit of -1 keeps trailing empty fields; only str[1] is used, so a line "a
                    // : b : c" yields "b".
                    String str[]=line.split(":", -1);
                    return str[1].trim();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Also closes the process's streams.
            if (process != null)
                process.destroy();
        }
        return "";
    }

    /**
     * Shared by both radio groups. Resolution buttons set index 1 with a width and height; the
     * auto button sets index 0 and leaves the previous width and height in place; quality buttons
     * change only encoder_quality.
     */
    private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.radioButton_ad:
                    Log.i("T6", "radioButton_ad");
                    resolution_setting.index = 0;
                    break;
                case R.id.radioButton_1080:
                    Log.i("T6", "radioButton_1920");
                    resolution_setting.index = 1;
                    resolution_setting.width = 1920;
                    resolution_setting.height = 1080;
                    break;
                case R.id.radioButton_1050:
                    Log.i("T6", "radioButton_1050");
                    resolution_setting.index = 1;
                    resolution_setting.width = 1680;
                    resolution_setting.height = 1050;
                    break;
                case R.id.radioButton_1024:
                    Log.i("T6", "radioButton_1024");
                    resolution_setting.index = 1;
                    resolution_setting.width = 1280;
                    resolution_setting.height = 1024;
                    break;
                case R.id.radioButton_768:
                    Log.i("T6", "radioButton_768");
                    resolution_setting.index = 1;
                    resolution_setting.width = 1024;
                    resolution_setting.height = 768;
                    break;
                case R.id.radioButton_720:
                    Log.i("T6", "radioButton_720");
                    resolution_setting.index = 1;
                    resolution_setting.width = 1280;
                    resolution_setting.height = 720;
                    break;
                // 100 and 75 are the only quality values onCreate can map back to a button.
                case R.id.radioButton_good:
                    encoder_quality.value = 100;
                    break;
                case R.id.radioButton_normal:
                    encoder_quality.value = 75;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        Log.i("T6", "setting onCreate");
        setTitle(R.string.setting_title);


        setContentView(R.layout.set_resolution);

        context = this;
        rgroup = (RadioGroup) this.findViewById(R.id.radiogroup);
        rgroup.setOnCheckedChangeListener(listener);
        rgroup2 = (RadioGroup) this.findViewById(R.id.radiogroup2);
        rgroup2.setOnCheckedChangeListener(listener);


        setting_msg = (TextView) findViewById(R.id.textView_res);
        setting_msg.setText(R.string.setting1);
        setting_msg2 = (TextView) findViewById(R.id.textView_quality);
        setting_msg2.setText(R.string.setting2);
        mysetting1 = (RadioButton) findViewById(R.id.radioButton_ad);
        String ad = getResources().getString(R.string.resolution_auto);
        // When auto_resolution.flag is 1 the detected size is appended; for example, 1920 and 1080
        // give the suffix " :1920x1080".
        if (auto_resolution.flag == 1)
            ad = ad + " :" + auto_resolution.width + "x" + auto_resolution.height;
        mysetting1.setText(ad);
        mysetting1 = (RadioButton) findViewById(R.id.radioButton_good);
        mysetting1.setText(R.string.quality_good);
        mysetting1 = (RadioButton) findViewById(R.id.radioButton_normal);
        mysetting1.setText(R.string.quality_Normal);

        //first    check
        if (resolution_setting.index == 0) {
            mysetting1 = (RadioButton) findViewById(R.id.radioButton_ad);
            mysetting1.setChecked(true);
        } else {


            // Widths 1920, 1680 and 1024 each match one button on their own, while 1280 needs the
            // height to tell 1024 from 720; any other size leaves no resolution button checked.
            if (resolution_setting.width == 1920) {
                mysetting1 = (RadioButton) findViewById(R.id.radioButton_1080);
                mysetting1.setChecked(true);
            } else if (resolution_setting.width == 1680) {
                mysetting1 = (RadioButton) findViewById(R.id.radioButton_1050);
                mysetting1.setChecked(true);
            } else if ((resolution_setting.width == 1280) && (resolution_setting.height == 1024)) {
                mysetting1 = (RadioButton) findViewById(R.id.radioButton_1024);
                mysetting1.setChecked(true);
            } else if ((resolution_setting.width == 1280) && (resolution_setting.height == 720)) {
                mysetting1 = (RadioButton) findViewById(R.id.radioButton_720);
                mysetting1.setChecked(true);
            } else if ((resolution_setting.width == 1024)) {
                mysetting1 = (RadioButton) findViewById(R.id.radioButton_768);
                mysetting1.setChecked(true);
            }
        }


        // Any other quality value leaves both quality buttons unchecked.
        if (encoder_quality.value == 100) {
            mysetting1 = (RadioButton) findViewById(R.id.radioButton_good);
            mysetting1.setChecked(true);

        } else if (encoder_quality.value == 75) {
            mysetting1 = (RadioButton) findViewById(R.id.radioButton_normal);
            mysetting1.setChecked(true);
        }


        buttonok = (Button) findViewById(R.id.button_ok);
        buttonok.setText(R.string.set_ok);
        // Without a running service there is nothing for OK to stop, so the button is hidden.
        if (isMyServiceRunning() == false)
        {
            buttonok.setVisibility(View.INVISIBLE);
        }
        View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is stopped before MainActivity starts with NEW_TASK | CLEAR_TOP, so
                // MainActivity's running-service check can send it through capture setup again
                // instead of back here.
                Intent mMainIntent = new Intent(context, DongleService.class);
                context.stopService(mMainIntent);

                Intent MainIntent = new Intent(context, MainActivity.class);
                MainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(MainIntent);

                finish();
            }

        };
        buttonok.setOnClickListener(listener2);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("T6", "Setting onDestroy");
    }

    /**
     * Same check as in MainActivity: true at the first running service named DongleService.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.example.luke.t6dongle.DongleService".equals(service.service.getClassName())) {
                Log.d("T6", "We found the same apk was execture. " + service.service.getClassName());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the one onMenuItemSelected handles.
        MenuItem item = menu.add(0, 0, 0, R.string.app_return_bar);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                // With the service running this only finishes, so the service keeps going;
                // otherwise MainActivity is started first.
                if (isMyServiceRunning() == false) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                break;

        }

        return super.onMenuItemSelected(featureId, item);

    }
}
