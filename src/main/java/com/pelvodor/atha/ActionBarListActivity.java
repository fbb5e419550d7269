package com.pelvodor.atha;

import android.widget.AdapterView;

/**
 * An action bar activity that displays a list of items in the main content
 * area. Subclasses handle the item clicks.
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
