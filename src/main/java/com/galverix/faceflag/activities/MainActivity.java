/*
 * Builds the home screen: a strip of frame thumbnails that swap the overlay on the photo, a photo
 * picker, three spinners that narrow a poetry list step by step, and a gallery of saved pictures.
 * A poet choice fills the type spinner, a type choice fills the language spinner, and a language
 * choice loads the matching poetries, whose taps return through onPoetryClick to set the shown
 * text. Saving renders frameLayoutPhoto into a JPEG in InitService's folder, hands the file to
 * InitService, then rebuilds the gallery from that folder, newest first.
 */
package com.galverix.faceflag.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galverix.faceflag.R;
import com.galverix.faceflag.adapters.GalleryAdapter;
import com.galverix.faceflag.adapters.PoetryAdapter;
import com.galverix.faceflag.dbms.DatabaseFactory;
import com.galverix.faceflag.entities.Data;
import com.galverix.faceflag.entities.Language;
import com.galverix.faceflag.entities.Poet;
import com.galverix.faceflag.entities.Poetry;
import com.galverix.faceflag.entities.PoetryType;
import com.galverix.faceflag.interfaces.PoetryCallback;
import com.galverix.faceflag.services.InitService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Passes itself to PoetryAdapter as the PoetryCallback, so a tapped poetry row lands in
 * onPoetryClick.
 */
public class MainActivity extends AppCompatActivity implements PoetryCallback {

    /**
     * Request code for the photo picker; onActivityResult acts only on results carrying it.
     */
    private static final int PICK_PHOTO = 1;

    /**
     * Whatever this layout draws, at its current size, is what saveFrame writes to the file.
     */
    FrameLayout frameLayoutPhoto;
    ImageView imageViewPhoto;
    ImageView imageViewFrame;
    TextView textViewPoetry;
    LinearLayout layoutFrames;
    Spinner spinnerPoet;
    Spinner spinnerPoetryType;
    Spinner spinnerLanguage;
    RecyclerView recyclerViewPoetry;
    RecyclerView recyclerViewGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        frameLayoutPhoto = findViewById(R.id.frameLayoutPhoto);
        imageViewPhoto = findViewById(R.id.imageViewPhoto);
        imageViewFrame = findViewById(R.id.imageViewFrame);
        textViewPoetry = findViewById(R.id.textViewPoetry);
        layoutFrames = findViewById(R.id.layoutFrames);
        spinnerPoet = findViewById(R.id.spinnerPoet);
        spinnerPoetryType = findViewById(R.id.spinnerPoetryType);
        spinnerLanguage = findViewById(R.id.spinnerLanguage);
        recyclerViewPoetry = findViewById(R.id.recyclerViewPoetry);
        recyclerViewGallery = findViewById(R.id.recyclerViewGallery);

        //Frames to choose from, each shown by the drawable of its name
        for (Data frame : InitService.getInstance(this).getFlagFrames()) {
            // getIdentifier returns 0 when no drawable has that name.
            int drawable = getResources().getIdentifier(frame.getImageThumbnail(), "drawable", getPackageName());
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(drawable);
            // Width takes the strip's layout height, giving square thumbnails as long as that
            // height is a fixed size rather than MATCH_PARENT or WRAP_CONTENT.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(layoutFrames.getLayoutParams().height, LinearLayout.LayoutParams.MATCH_PARENT));
            // Each listener keeps the id from its own pass of the loop, so a tap puts that frame
            // over the photo.
            imageView.setOnClickListener(view -> imageViewFrame.setImageResource(drawable));
            layoutFrames.addView(imageView);
        }

        findViewById(R.id.buttonPhoto).setOnClickListener(view ->
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO));
        findViewById(R.id.buttonSave).setOnClickListener(view -> saveFrame());

        //Poetry browser: each choice fills the next
        DatabaseFactory factory = DatabaseFactory.getInstance(this);
        recyclerViewPoetry.setLayoutManager(new LinearLayoutManager(this));
        // Each listener reads the current picks of every spinner above it and gives the next
        // spinner a new adapter, whose reset selection runs that spinner's listener in turn, so
        // one poet choice carries down to the poetry list.
        spinnerPoet.setOnItemSelectedListener(onSelect(() -> spinnerPoetryType.setAdapter(adapterOf(
                factory.getPoetryType(((Poet) spinnerPoet.getSelectedItem()).getId())))));
        spinnerPoetryType.setOnItemSelectedListener(onSelect(() -> spinnerLanguage.setAdapter(adapterOf(
                factory.getPoetryLanguage(((Poet) spinnerPoet.getSelectedItem()).getId(),
                        ((PoetryType) spinnerPoetryType.getSelectedItem()).getId())))));
        // Poetries are filtered by all three selected ids at once.
        spinnerLanguage.setOnItemSelectedListener(onSelect(() -> recyclerViewPoetry.setAdapter(new PoetryAdapter(
                factory.getPoetries(((Poet) spinnerPoet.getSelectedItem()).getId(),
                        ((PoetryType) spinnerPoetryType.getSelectedItem()).getId(),
                        ((Language) spinnerLanguage.getSelectedItem()).getId()), this))));
        // Set only after all three listeners exist, so the first poet selection starts the chain.
        spinnerPoet.setAdapter(adapterOf(factory.getPoets()));

        recyclerViewGallery.setLayoutManager(new LinearLayoutManager(this));
        showGallery();
    }

    @Override
    public void onPoetryClick(Poetry poetry) {
        textViewPoetry.setText(poetry.getDescription());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data leaves the current photo in place.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null) {
            imageViewPhoto.setImageURI(data.getData());
        }
    }

    /**
     * Draws the photo with its frame and poetry into a JPEG named by the current time.
     */
    private void saveFrame() {
        // createBitmap throws IllegalArgumentException for a width or height of 0, so this needs
        // the layout to have been measured.
        Bitmap bitmap = Bitmap.createBitmap(frameLayoutPhoto.getWidth(), frameLayoutPhoto.getHeight(), Bitmap.Config.ARGB_8888);
        frameLayoutPhoto.draw(new Canvas(bitmap));
        File path = InitService.getInstance(this).getPath();
        // Creates the folder on the first save and does nothing if it already exists.
        path.mkdirs();
        // Names are millisecond counts, such as 1700000000500.jpg.
        File imageFile = new File(path, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            // On a failed write the file is neither handed on nor listed anew.
            return;
        }
        // Runs only after the stream is closed, so InitService gets a complete file.
        InitService.getInstance(this).downloadFrame(imageFile);
        showGallery();
    }

    private void showGallery() {
        File path = InitService.getInstance(this).getPath();
        // list() returns null when the folder is missing or can't be read, which the next line
        // turns into an empty gallery.
        String[] names = path.list();
        List<String> frames = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        // Reverse string order is newest first while every name has the same number of digits:
        // 1700000000500.jpg sorts before 1700000000000.jpg.
        Collections.sort(frames, Collections.reverseOrder());
        // The prefix ends in a slash, so prefix plus a file name is that file's full path.
        recyclerViewGallery.setAdapter(new GalleryAdapter(this, frames, path.getAbsolutePath() + "/"));
    }

    private <T> ArrayAdapter<T> adapterOf(List<T> items) {
        // ArrayAdapter shows each item's toString, which for the entity classes is the name.
        ArrayAdapter<T> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * onNothingSelected does nothing, so the spinners and list below keep what they held.
     */
    private AdapterView.OnItemSelectedListener onSelect(Runnable fillNext) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fillNext.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }
}
