package com.seldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith( RobolectricTestRunner.class )
public class AppsBuilderMainTest extends ServerTestCase
{
	@Test
	public void releaseStartRunsTheJobsAndListsTheCategories() throws Exception
	{
		final AppsBuilderMain main = Robolectric.buildActivity( AppsBuilderMain.class ).setup().get();
		waitFor( () -> main.findViewById( R.id.login ) != null );
		assertEquals( "Join our mailing list", ( (TextView) main.findViewById( R.id.message ) ).getText().toString() );
		main.findViewById( R.id.no ).performClick();
		waitFor( () -> main.findViewById( R.id.promopopupContainer ) != null );
		main.findViewById( R.id.mbButton ).performClick();
		final TextView home = (TextView) main.findViewById( R.id.home );
		waitFor( () -> home.getText().length() > 0 );
		assertEquals( "News\nEvents\nMembers", home.getText().toString() );
	}
}
