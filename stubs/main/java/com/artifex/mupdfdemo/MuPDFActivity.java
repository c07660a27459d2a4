package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

/**
 * Plain stand-in for the MuPDF viewer, a PDF renderer that the host app provides: instead of
 * rendering the document it shows which file it was given and its size.
 */
public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(getIntent().getData().getPath());
        TextView text = new TextView(this);
        text.setText("PDF " + file.getPath() + " (" + file.length() + " bytes)");
        setContentView(text);
    }
}
