package com.seltavik.ed.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.seltavik.ed.artandhistorical.R;

/**
 * The detail screen of a place: the term's name as title and its category. The other detail
 * screens show their term the same way.
 */
public class MapViewDetailActivityNew extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_detail);
        // The toolbar is set before the title, because the action bar exists only after
        // setToolbar.
        setToolbar(true, findViewById(R.id.toolbar));
        setToolbarTitle(getIntent().getStringExtra("term_name"));
        TextView catName = findViewById(R.id.catName);
        // A missing extra gives null, which shows as empty text.
        catName.setText(getIntent().getStringExtra("catName"));
    }
}
