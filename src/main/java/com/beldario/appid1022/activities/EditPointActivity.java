/*
 * Edits the name of one point. onCreate reads the point from the intent and fills the name field
 * on first creation only. The save button's savePoint writes the typed text into that same point
 * object and returns it as the activity result. Closing the screen any other way sets no result,
 * so the caller keeps its own copy of the point.
 */
package com.beldario.appid1022.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.beldario.appid1022.R;
import com.beldario.appid1022.objects.Marker;

/**
 * Renames a point. It is started for result with the point as the Serializable extra "marker"
 * and returns RESULT_OK with the renamed point under the same extra. Back or home returns
 * RESULT_CANCELED and leaves the point as it was.
 */
public class EditPointActivity extends BaseActivity {

    private Marker marker;
    private EditText nameEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_point);

        marker = (Marker) getIntent().getSerializableExtra("marker");
        // Nothing to edit without a point.
        if (marker == null) {
            // A missing extra ends the screen at once, before any view is looked up, so the later
            // code may assume marker is set.
            finish();
            return;
        }

        nameEdit = findViewById(R.id.edit_point_name);
        // After recreation the EditText restores the text being typed by itself.
        if (savedInstanceState == null) {
            nameEdit.setText(marker.getName());
            // Puts the cursor after the last character, so typing adds to the existing name
            // instead of replacing it.
            nameEdit.setSelection(nameEdit.getText().length());
        }

        Button saveButton = findViewById(R.id.edit_point_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePoint();
            }
        });
    }

    /**
     * Returns the point with the typed name to the caller, which stores it.
     */
    private void savePoint() {
        // The Marker is changed in place and sent back whole, so every field other than the name
        // comes back as it was received.
        marker.setName(nameEdit.getText().toString());
        Intent data = new Intent();
        data.putExtra("marker", marker);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void setTag() {
        TAG = "EditPointActivity";
    }

    /**
     * The point's current name is the title.
     */
    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        // Reads the extra itself instead of the marker field, so the title does not depend on
        // onCreate having assigned that field.
        Marker point = (Marker) getIntent().getSerializableExtra("marker");
        if (actionBar != null && point != null) {
            actionBar.setTitle(point.getName());
        }
    }
}
