package com.pelvodor.atha;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

		// The toolbar is optional; without it the support action bar is not replaced.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// Set up our custom action bar.
		ActionBar ab = getActionBar();
		// getActionBar returns the platform action bar, not the support one; when it is null the
		// title and Up arrow are not set here.
		if (ab != null) {
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
			ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		// Set app version.
		TextView text = (TextView) findViewById(R.id.app_version);
		if (text != null) {
			// The version string is parsed as HTML, so markup in the about_dialog_app_version
			// resource is shown as styled text.
			text.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this))));
		}

		// Set developer and build version info.
		text = (TextView) findViewById(R.id.app_developer);
		if (text != null) {
			text.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
			text.setVisibility(View.VISIBLE);
		}

		text = (TextView) findViewById(R.id.build_version);
		if (text != null) {
			text.setText(getString(R.string.about_dialog_build_version, "5.0.3/391"));
		}

		text = (TextView) findViewById(R.id.copyright);
		if (text != null) {
			text.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		View view = findViewById(R.id.analytics_notice);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		view = findViewById(R.id.about_separator);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}

		// Hide Andromo branding and promotions.
		view = findViewById(R.id.about_andromo);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		view = findViewById(R.id.andromo_logo);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		view = findViewById(R.id.andromo_banner);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		text = (TextView) findViewById(R.id.custom_text);
		if (text != null) {
			text.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Up button handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Home (Up) item is handled; finish closes this screen, and the item is still
		// passed on to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home : {
				// Up button clicked.
				finish();

				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
