/*
 * Shows the webview layout with a share menu item. When the item is chosen, it copies the asset
 * named by the "fileName" intent extra to MyApplication.radarLogDir under the same name. It then
 * shares that copy through ShareUtil. An IOException is printed, and the share is skipped.
 */
package com.zalritra.radar.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalritra.radar.MyApplication;
import com.zalritra.radar.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import util.ShareUtil;

public class PdfViewActivity extends BaseActivity {


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 4 is the only id that onOptionsItemSelected handles.
        menu.add(Menu.NONE, 4, 0, getString(R.string.share));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == 4) {
            try {
                String fileName = getIntent().getStringExtra("fileName");
                InputStream in = getResources().getAssets().open(fileName);
                // The directory and the file name are joined by plain concatenation, so
                // radarLogDir must end with a separator.
                FileOutputStream out = new FileOutputStream(MyApplication.radarLogDir + fileName);
                byte[] buff = new byte[1024];
                int read;
                // Copies in 1 KB chunks and writes only the bytes read each time, so a short last
                // chunk is not padded.
                while ((read = in.read(buff)) != -1) {
                    out.write(buff, 0, read);
                }
                out.flush();
                in.close();
                out.close();
                // Reached only after both streams are closed; the path shared is the copy, not the
                // asset.
                ShareUtil.shareFile(this, MyApplication.radarLogDir + fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
