/*
 * Shows the intro screen: it sets the layout, picks its artwork from a drawable named by a
 * manifest brand value, applies the app font to the texts and button, and hides the system bars.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calletro.arcvpnfree.R;

/**
 * Intro screen; its start button closes it and opens EmptyActivity.
 */
public class IntroActivity extends Activity
{

    private void startAiongActivity()
    {
        Intent prepareIntent = new Intent(getApplication(), EmptyActivity.class);
        startActivity(prepareIntent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Resources are looked up under the package that owns R, which is not necessarily
        // getPackageName(), so getIdentifier searches this name.
        String packageName = getResources().getResourcePackageName(R.string.app_name);
        String brand = ManifestUtils.getBrandValue(this, "IntroImg");
        // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
        // then leaves the icon with no background.
        int introBg = getResources().getIdentifier(brand, "drawable", packageName);
        ImageView iconView = findViewById(R.id.appIntroIcon);
        iconView.setBackgroundResource(introBg);

        Button startNowButton = findViewById(R.id.startNowButton);
        startNowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Going back first finishes this screen, so it does not stay on the back stack
                // under the activity started next.
                onBackPressed();
                startAiongActivity();
            }
        });

        Typeface ubuntuFont = FontUtils.getDefaultTypeface(this);

        TextView introTextView = findViewById(R.id.introAppDesc);
        introTextView.setTypeface(ubuntuFont);
        TextView introSignup = findViewById(R.id.introSignup);
        introSignup.setTypeface(ubuntuFont);

        // toUpperCase uses the device's default locale.
        startNowButton.setText(getString(R.string.start_now).toUpperCase());
        startNowButton.setTypeface(ubuntuFont);


        // Immersive full-screen: hide the status bar and the navigation bar.
        View decorView = getWindow().getDecorView();
        // The LAYOUT_ flags lay content out as if the bars were already hidden, so it does not
        // jump when they come back; IMMERSIVE keeps them hidden through ordinary touches until the
        // user swipes in from an edge.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);


    }

    @Override
    public void onPause()
    {
        Log.d("IntroActivity", "IntroActivity onStop");
        super.onPause();
    }

}
