package be.mt.cherry.activities.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;

import be.mt.cherry.R;
import be.mt.cherry.activities.MainActivity;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class SherlockBasePreferenceActivity extends SherlockPreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		//for this flavor, leave some padding to the right of the home icon
		if (getApplicationContext().getString(R.string.config_version_flavor).equalsIgnoreCase("telenet"))
		{
			//add some padding to the home button
			final float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
			final ImageView homeButton = (ImageView) findViewById(android.R.id.home);
			if (homeButton != null)
			{
				homeButton.setPadding(0, 0, (int)padding, 0);
			}
		}
		//fixes inconsistency in actionbar title/icon on 2.3.7 (default no icon, if setDisplayUseLogoEnabled is true the title is not shown!)
		if (Build.VERSION.RELEASE.equals("2.3.7"))
		{
			// Applied only on an exact match of the release string.
			getSupportActionBar().setIcon(R.drawable.logo);		//it is irrelevant whether we actually use it, just make sure it's there
		}
	}
	
	/**
	 * Handle actionbar home button pressed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;
		if (item.getItemId() == android.R.id.home)
		{
			// Always returns to MainActivity. There is no per-screen home target or finish
			// fallback as in SherlockBaseActivity.
			Intent up = new Intent(this, MainActivity.class);
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(up);
		}
		else
		{
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

}
