package com.music.NishaBanoSongs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base class of the app's screens. onCreate sets the subclass's layout and title and sets up the
 * ads, so the subclass can look its views up right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * State that a screen class keeps across its instances, such as the decision whether ads show.
	 */
	public static class ActivityState {
		public boolean adStateInitialized;
		public boolean showAds;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setMainLayout();
		setTitle(getActivityTitle());
		initAds();
	}


	/**
	 * Colors are applied once the subclass's onCreate has inflated all of its views. -1 keeps the
	 * layout's background and takes the text color from the theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		applyColors(-1, -1);
	}


	/**
	 * Sets the content view; called from onCreate before anything else looks up a view.
	 */
	protected abstract void setMainLayout();

	protected abstract String getActivityTitle();

	/**
	 * Short name of the screen's kind, such as "Audio".
	 */
	protected abstract String getActivityPrefix();

	/**
	 * Class names of the app's screens, relative to the package.
	 */
	public abstract String[] getActivityClassNames();

	/**
	 * -1 for either color means it is not overridden.
	 */
	protected abstract void applyColors(int overriddenBackgroundColor, int overriddenTextColor);

	protected abstract boolean shouldShowAds();


	/**
	 * Sets up the ad slots. With ads off the content ad slot is hidden, so it takes no room.
	 */
	public void initAds() {
		if (!shouldShowAds()) {
			View adLayout = findViewById(R.id.contentAdLayout);
			if (adLayout != null) {
				adLayout.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Called by the subclass's onCreateOptionsMenu after it has inflated its own items; the result
	 * tells whether the menu is shown.
	 */
	protected boolean buildOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
