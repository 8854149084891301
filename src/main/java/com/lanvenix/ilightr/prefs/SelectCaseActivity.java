/*
 * Full-screen portrait picker that shows every lighter case in a gallery and starts on the case
 * whose name is saved in Preferences. It returns the chosen position to the caller as the "case"
 * extra. The result intent is passed to setResult in onCreate and filled in later by each
 * selection or click, so leaving by the back key still returns RESULT_OK with the last selected
 * position.
 */
package com.lanvenix.ilightr.prefs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.iLightr;
import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.model.LighterManager;

import java.util.ArrayList;
import java.util.Collections;

public class SelectCaseActivity extends Activity implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener {

    private Intent result = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.gallery);

        Gallery gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new LighterGalleryImageAdapter(this, Collections.unmodifiableList(LighterManager.instance.getLighters())));
        // Selection callbacks fire only after a fling stops, not for each item passed.
        gallery.setCallbackDuringFling(false);
        gallery.setHorizontalScrollBarEnabled(false);
        gallery.setOnItemSelectedListener(this);
        gallery.setOnItemClickListener(this);

        ArrayList<Lighter> lighters = LighterManager.instance.getLighters();
        for (int pos = 0; pos < lighters.size(); pos++) {
            // Names are compared in list order. A null saved name matches nothing, and the gallery
            // keeps its default selection.
            if (lighters.get(pos).name.equals(Preferences.instance.getSelectedCaseName())) {
                gallery.setSelection(pos, true);
                break;
            }
        }
        setResult(RESULT_OK, result);
        iLightr.instance.track("/activity/select-case");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        setCurrentLighterBody(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setCurrentLighterBody(position);
        finish();
    }

    /**
     * Stores the list position, not the case name; each call overwrites the earlier extra.
     */
    private void setCurrentLighterBody(int position) {
        result.putExtra("case", position);
    }

}
