/*
 * Shows a splash screen while startup work runs, then moves on to the main screen. onCreate starts
 * the ads SDK and asks the InitService singleton to initialize, passing this activity as its
 * InitCallback. The callbacks then size and advance the progress bar, show an error with a retry
 * button, or open MainActivity. Retry repeats the same initialization call.
 */
package com.galverix.faceflag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.galverix.faceflag.R;
import com.galverix.faceflag.interfaces.InitCallback;
import com.galverix.faceflag.services.InitService;

public class SplashActivity extends AppCompatActivity implements InitCallback {

    ProgressBar progressBarSplash;
    TextView textViewInternetError;
    ImageView imageViewRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        progressBarSplash = findViewById(R.id.progressBarSplash);
        textViewInternetError = findViewById(R.id.textViewInternetError);
        imageViewRetry = findViewById(R.id.imageViewRetry);

        //Initialize ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        InitService.getInstance(this).initComponents(this);

        //Retry button work
        imageViewRetry.setOnClickListener(view -> {
            textViewInternetError.setText("Please wait...");
            imageViewRetry.setVisibility(View.GONE);
            InitService.getInstance(this).initComponents(this);
        });
    }

    @Override
    public void onSuccess() {
        redirectToHome();
    }

    @Override
    public void onError(String message) {
        imageViewRetry.setVisibility(View.VISIBLE);
        textViewInternetError.setText(message);
    }

    @Override
    public void onMax(int max) {
        progressBarSplash.setMax(max);
    }

    @Override
    public void onTick(int count) {
        // The two-argument setProgress animates the bar to the new value instead of jumping to it.
        progressBarSplash.setProgress(count, true);
    }


    private void redirectToHome() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }


}
