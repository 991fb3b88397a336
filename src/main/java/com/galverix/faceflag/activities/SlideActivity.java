/*
 * Shows the image file whose path arrives in the intent's "thumbnail" extra.
 */
package com.galverix.faceflag.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.galverix.faceflag.R;

import java.io.File;

public class SlideActivity extends AppCompatActivity {

    ImageView imageViewSlide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide);

        imageViewSlide = findViewById(R.id.imageViewSlide);
        // Without that extra the path is null and new File throws NullPointerException.
        imageViewSlide.setImageURI(Uri.fromFile(new File(getIntent().getStringExtra("thumbnail"))));
    }
}
