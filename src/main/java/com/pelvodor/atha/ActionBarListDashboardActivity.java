package com.pelvodor.atha;

import android.widget.AdapterView;

/**
 * An action bar activity that displays a list of items in the main content
 * area. This activity extends DashboardActivity; subclasses handle the item
 * clicks.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
