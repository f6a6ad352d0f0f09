/*
 * Each show call inflates a fresh bar and attaches it to the activity's content view. Nothing is
 * reused, so two calls put two bars on screen.
 */
package com.seldelia.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldelia.R;

/**
 * A bar over the bottom of the activity's content that shows a message and an action.
 * A click on the action hides the bar and calls the listener.
 */
public class MessageBar {

	/**
	 * Milliseconds before an auto-hiding bar is removed.
	 */
	private static final long HIDE_DELAY = 4000;

	private final Activity activity;
	private final boolean wontHide;

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	/**
	 * @param wontHide	true to keep the bar until its action is clicked
	 */
	public MessageBar(Activity activity, boolean wontHide) {
		this.activity = activity;
		this.wontHide = wontHide;
	}

	/**
	 * Shows the bar; it may be called from any thread.
	 *
	 * @param icon		a drawable shown before the message, -1 for none
	 * @param listener	called after a click on the action, may be null
	 */
	public void show(final String message, final String action, final int icon, final OnMessageClickListener listener) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
				// Inflated with the container as parent so its layout params fit, but not attached
				// until its views are filled in.
				final View bar = activity.getLayoutInflater().inflate(R.layout.messagebar, container, false);
				TextView messageView = (TextView) bar.findViewById(R.id.mbMessage);
				messageView.setText(message);
				if (icon != -1)
					messageView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				TextView button = (TextView) bar.findViewById(R.id.mbButton);
				button.setText(action);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The bar is removed before the listener runs, so the listener can show a
						// new bar without this one still on screen.
						hide(bar);
						if (listener != null)
							listener.onMessageClick();
					}
				});
				container.addView(bar);
				if (!wontHide)
					bar.postDelayed(new Runnable() {
						public void run() {
							hide(bar);
						}
					}, HIDE_DELAY);
			}
		});
	}

	private static void hide(View bar) {
		// The parent check turns a second hide, such as the timer firing after a click, into a
		// no-op.
		if (bar.getParent() != null)
			((ViewGroup) bar.getParent()).removeView(bar);
	}
}
