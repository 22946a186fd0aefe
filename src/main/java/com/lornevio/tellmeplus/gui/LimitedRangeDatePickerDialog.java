package com.lornevio.tellmeplus.gui;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * Date picker dialog whose date is kept between minDate and maxDate, the initial date included.
 */
public class LimitedRangeDatePickerDialog extends DatePickerDialog {
	
	public LimitedRangeDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, Calendar minDate, Calendar maxDate)
	{
		super(context, callBack, year, monthOfYear, dayOfMonth);
		getDatePicker().setMinDate(minDate.getTimeInMillis());
		getDatePicker().setMaxDate(maxDate.getTimeInMillis());
	}
}
