/*
 * Holds one contact entry: a display name plus one data value and its type and mime type. It
 * builds a two-line view for a contact list from these values. The search key, which toString()
 * also returns, joins the name and the value, so a list adapter that shows toString() displays and
 * filters by that text. ContactView lets the code map a view from the list back to the model that
 * created it.
 */
package com.jalleria.android.deals.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ContactModel
 * 
 * A class that represents a contact, for purpose of displaying it as a view or
 * clustering it within a contact list.
 * 
 */

public class ContactModel {
	private String name;
	private String data;

	private String dataType;
	private String mimeType;

	private static String LOG_TAG = "ASHQ_REBATE::ContactModel";
	protected String autoSearchKey;

	protected ContactModel(String mName, String mtype, String dType, String dValue) {
		name = mName;
		data = dValue;
		dataType = dType;
		mimeType = mtype;
		// Worked example: the name "Front Desk" with the value "555-0100" gives the key "Front
		// Desk 555-0100". Since toString() returns this key, matching on the value as well as the
		// name relies on it.
		autoSearchKey = mName + " " + dValue;
	}

	protected String getData() {
		return data;
	}

	protected String getDataType() {
		return dataType;
	}

	protected View getView(Context context) {
		ContactView cv = new ContactView(context);

		cv.setPadding(5, 5, 5, 5);
		cv.setOrientation(LinearLayout.VERTICAL);
		cv.setBackgroundColor(Color.BLACK);

		TextView nameTV = new TextView(context);
		TextView dataTV = new TextView(context);

		nameTV.setTextColor(Color.WHITE);
		dataTV.setTextColor(Color.GRAY);

		nameTV.setBackgroundColor(Color.TRANSPARENT);
		dataTV.setBackgroundColor(Color.TRANSPARENT);

		cv.addView(nameTV);
		cv.addView(dataTV);

		nameTV.setText(name);
		nameTV.setTextSize(16);

		dataTV.setText(subHeading());
		dataTV.setTextSize(10);

		cv.setBackgroundDrawable(getStateListDrawable());

		return cv;
	}

	private static Drawable getStateListDrawable() {
		StateListDrawable sld = new StateListDrawable();

		// A StateListDrawable uses the first state set that matches, so the pressed state must be
		// added first for green to show while the item is pressed.
		sld.addState(new int[] { android.R.attr.state_pressed },
		new ColorDrawable(Color.GREEN));

		sld.addState(new int[] { android.R.attr.state_enabled },
		new ColorDrawable(android.R.color.background_dark));

		sld.addState(new int[] {
				android.R.attr.state_window_focused, android.R.attr.state_enabled },
		new ColorDrawable(android.R.color.background_dark));

		return sld;
	}

	protected String getKey() {
		return autoSearchKey;
	}

	protected String getName() {
		return name;
	}

	/**
	 * With the type "work" and the value "555-0100", this gives "work - 555-0100".
	 */
	protected String subHeading() {
		return String.format("%s - %s", dataType, data);
	}

	protected String getMimeType() {
		return mimeType;
	}

	public String toString() {
		return getKey();
	}

	protected class ContactView extends LinearLayout {

		public ContactView(Context context) {
			super(context);
		}

		/**
		 * Returns the enclosing model, so a list click handler can get the contact back from the
		 * view it receives.
		 */
		public ContactModel getModel() {
			return ContactModel.this;
		}
	}

}
