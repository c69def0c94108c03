package be.mt.cherry.activities.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import be.mt.cherry.R;
import be.mt.cherry.activities.MainActivity;
import be.mt.cherry.settings.Settings;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.Field;

public abstract class SherlockBaseActivity extends SherlockFragmentActivity
{
	
	private Settings settings;	//cached settings to avoid looking in the static settings class all the time
	
	public boolean getHomeButtonEnabled()	//override this to enable home button of actionbar to respond to clicks
	{
		return true;
	}
	
	public boolean getHomeButtonUpIcon()	//override this to show carret icon on home button or not
	{
		return false;
	}
	
	public Class<?> getHomeActivityClass()	//class to go to when home button in actionbar is pressed
	{
		return MainActivity.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		// Can be null when the theme has no action bar. The home button setup is then skipped.
		if (actionBar != null)
		{
			getSupportActionBar().setHomeButtonEnabled(getHomeButtonEnabled());
			getSupportActionBar().setDisplayHomeAsUpEnabled(getHomeButtonUpIcon());
		}
		//force the overflow icon for phones with non-permanent hardware menu button
		try
		{
			ViewConfiguration config = ViewConfiguration.get(this);
			// Clears the private static flag ViewConfiguration uses to report a hardware menu key,
			// so the action bar shows its overflow button. getDeclaredField throws rather than
			// returning null when the field is absent, and the catch below then keeps the device's
			// default behaviour.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ignore) {} //desperate attempt
		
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
		if (actionBar != null && Build.VERSION.RELEASE.equals("2.3.7"))
		{
			actionBar.setIcon(R.drawable.logo);		//it is irrelevant whether we actually use it, just make sure it's there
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
			handleHomePress();
		}
		else
		{
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}
	
	private void handleHomePress()
	{
		Class<?> activity = getHomeActivityClass();
		// A null home class makes the home button act like back.
		if (activity == null)
		{
			finish();
		}
		else
		{
			Intent up = new Intent(this, activity);
			// If the target is already in the task, the activities above it are cleared instead of
			// a second copy being stacked.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(up);
		}
	}
	
	/**
	  * Make sure that the options menu can be opened in all conditions on 2.3
	  */
	 @Override
	 public boolean onKeyUp(int keyCode, KeyEvent event) {
		 boolean retVal = true;
		 // Before Honeycomb the menu key opens the options menu explicitly and is consumed. Every
		 // other key goes to the default handling.
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			 if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
			   openOptionsMenu();
			 } else {
			   retVal = super.onKeyUp(keyCode, event);
			 }
		 } else {
			 //for > 2.3, simply return the event;
			 retVal = super.onKeyUp(keyCode, event);
		 }
		 return retVal;
	 }
	 
	 /**
	  * Returns direct reference to settings.
	  * Cache this so that get() does not need to be called all the time...
	  */
	 protected Settings settings()
	 {
		 // Filled on first use and reused for the rest of this activity's life.
		 if (settings == null)
		 {
			 settings = Settings.get(this);
		 }
		 return settings;
	 }
	 
}
