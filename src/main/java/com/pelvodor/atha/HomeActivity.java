/*
 * Shows the launcher list: titles are resolved from ROW_TITLES when the screen is created, and a
 * tap opens the class at the same index of ROW_SCREENS.
 */
package com.pelvodor.atha;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens, Settings and About, and opens the one tapped.
 */
public class HomeActivity extends ActionBarListDashboardActivity {
	/**
	 * ROW_TITLES and ROW_SCREENS are parallel: row i shows title i and opens class i, so both must
	 * keep the same length and order.
	 */
	private static final int[] ROW_TITLES = {
			R.string.Audio166160_activity_title,
			R.string.Audio166162_activity_title,
			R.string.Audio166163_activity_title,
			R.string.Audio166231_activity_title,
			R.string.Audio167186_activity_title,
			R.string.settings_title,
			R.string.about_title };
	private static final Class<?>[] ROW_SCREENS = {
			Audio166160.class,
			Audio166162.class,
			Audio166163.class,
			Audio166231.class,
			Audio167186.class,
			SettingsActivity.class,
			AndromoAboutActivity.class };

	@Override
	protected void setContentView() {
		setContentView(R.layout.home_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		String[] titles = new String[ROW_TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(ROW_TITLES[i]);
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		// The activity itself receives the taps through onItemClick.
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes ROW_SCREENS directly; the sixth row (position 5), for example, opens
		// SettingsActivity.
		startActivity(new Intent(this, ROW_SCREENS[position]));
	}
}
