package com.peldalio.fuelbook;

import android.os.Bundle;

import com.peldalio.fuelbook.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.midario.thunderkhloud.lightning.activity.PDFViewerActivity;

/**
 * The PFJ FAQ: the app's FAQ document (raw resource pfj_faq) in the library's PDF viewer, which
 * reads it from a file.
 */
public class PFJFAQActivity extends PDFViewerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Copied into the cache on every launch, overwriting the previous copy, because the viewer
        // reads a file path and not a resource.
        File faq = new File(getCacheDir(), "pfj_faq.pdf");
        try (InputStream in = getResources().openRawResource(R.raw.pfj_faq);
             OutputStream out = new FileOutputStream(faq)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A failed copy ends the activity's creation with this exception.
            throw new IllegalStateException("cannot write the FAQ document", e);
        }
        // Set before super.onCreate, so the viewer finds the path while it is created.
        getIntent().putExtra(FILE_LOCATION, faq.getPath());
        super.onCreate(savedInstanceState);
    }
}
