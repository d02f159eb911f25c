package com.selnoren.burungcenderawasih;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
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

		// The toolbar is installed first so that getSupportActionBar below returns it and the
		// title setup can run.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.getDisplayOptions();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			// The about title string takes the app name as its format argument.
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}
		
		
		TextView versionTextView = (TextView)findViewById(R.id.app_version);
		if(versionTextView != null) {
			// The version string is run through Html.fromHtml, so markup in that resource is
			// rendered; the version value comes from VersionUtils.
			versionTextView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getAppVersion(this))));
		}

		TextView developerTextView = (TextView)findViewById(R.id.app_developer);
		if (developerTextView != null) {
			// The developer name is wrapped in bold markup, which fromHtml renders. The view is
			// then made visible.
			developerTextView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
			developerTextView.setVisibility(View.VISIBLE);
		}

		TextView buildTextView = (TextView)findViewById(R.id.build_version);
		if(buildTextView != null) {
			// The build text gets one argument, formed by joining two constants with a slash.
			buildTextView.setText(getString(R.string.about_dialog_build_version, "5.0.2" + "/" + 381));
		}

		TextView copyrightTextView = (TextView)findViewById(R.id.copyright);
		if(copyrightTextView != null) {
			copyrightTextView.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		// The analytics notice, promo link, logo, banner and custom text are all hidden; only the
		// separator is made visible.
		View analyticsTextView = findViewById(R.id.analytics_notice);
		if(analyticsTextView != null) {
			analyticsTextView.setVisibility(View.GONE);
		}

		View separatorView = findViewById(R.id.about_separator);
		if(separatorView != null) {
			separatorView.setVisibility(View.VISIBLE);
		}

		View promoLinkView = findViewById(R.id.about_andromo);
		if(promoLinkView != null) {
			promoLinkView.setVisibility(View.GONE);
		}

		View promoIconView = findViewById(R.id.andromo_logo);
		if(promoIconView != null) {
			promoIconView.setVisibility(View.GONE);
		}

		View promoBannerView = findViewById(R.id.andromo_banner);
		if(promoBannerView != null) {
			promoBannerView.setVisibility(View.GONE);
		}

		TextView customTextView = (TextView)findViewById(R.id.custom_text);
		if(customTextView != null) {
			customTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow closes the screen, but the call still falls through to the superclass.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
