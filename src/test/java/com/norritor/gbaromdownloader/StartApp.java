package com.norritor.gbaromdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches DownloadRomActivity on stubs/firestore.json in Robolectric, the host that
 * stands for the phone, and prints what the screen shows. Not part of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Storage as the user grants it when asked; the network permission as the installer does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        DownloadRomActivity activity = Robolectric.buildActivity(DownloadRomActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.list);
        System.out.println(activity.getString(R.string.app_name) + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            RomViewholder row = (RomViewholder) list.getChildViewHolder(list.getChildAt(i));
            ImageButton button = row.getDownloadButton();
            boolean delete = shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_delete_white_24dp;
            System.out.println("  " + row.getRomName().getText() + "  [" + (delete ? "delete" : "download") + "]");
        }
    }
}
