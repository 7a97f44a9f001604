/*
 * An about screen that fills its layout with the app's name, version and icon read at runtime, a
 * tappable credit link, and optional extra text from the launching intent's "qq_group_info" extra.
 * The up arrow closes it, and pause and resume are reported to the analytics agent.
 */
package org.norneto.common_about;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;
import com.umeng.analytics.MobclickAgent;

public class CommAboutActivity extends AppCompatActivity {

	private static final String TAG = "CommAboutActivity";

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Initialises the utility library with this activity before the AppUtils lookups below use
		// it.
		Utils.init( this );
		setContentView( R.layout.activity_about );
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			actionBar.setDisplayHomeAsUpEnabled( true );
		}
		// app name followed by its version in full-width brackets
		((TextView) findViewById( R.id.textView_appname )).setText( AppUtils.getAppName() + "（" + AppUtils.getAppVersionName() + "）" );
		((ImageView) findViewById( R.id.imageView )).setImageDrawable( AppUtils.getAppIcon() );
		final TextView textViewWorkshop = (TextView) findViewById( R.id.textViewWorkshop );
		textViewWorkshop.setText( Html.fromHtml( "<a href=\"https://www.maker.example\">星河小组</a>出品" ) );
		textViewWorkshop.setMovementMethod( LinkMovementMethod.getInstance() );//必须设置才能跳转，否则不跳转
		String qq_group_info = getIntent().getStringExtra( "qq_group_info" );
		// A missing or empty extra leaves the layout's default text in place.
		if ( qq_group_info != null && qq_group_info.length() > 0 ) {
			((TextView) findViewById( R.id.textViewMore )).setText( qq_group_info );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int id = item.getItemId();
		// The up arrow enabled in onCreate arrives with this id and simply finishes the screen.
		if ( id == android.R.id.home ) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume report so the analytics agent sees each visit begin and end.
		MobclickAgent.onPause( this );
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume( this );
	}
}
