/*
 * Dialog that lets the user pick a date and a 24-hour time, and on confirm writes it as yyyy-MM-dd
 * HH:mm:ss text into the EditText passed to the constructor. Both pickers write into a shared
 * Calendar through their listeners. show resets that Calendar and the pickers to the current
 * moment, and setTime formats whatever the Calendar holds.
 */
package com.pelraria.dd.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.pelraria.dd.ui.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SelectTimeDialog extends Dialog implements View.OnClickListener {

	private EditText inputTime;
	private Button btnConfirm;
	private Button btnCancel;
	private Calendar calendar;
	private DatePicker datePicker;
	private TimePicker timePicker;

	public SelectTimeDialog(Context context, EditText intputTime) {
		super(context, R.style.act_dlg_style);
		// Must be set before initialize, which reads it to initialise the date picker.
		calendar= Calendar.getInstance();
		this.inputTime = intputTime;
		initialize(context);
	}
	private void initialize(Context context){
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.select_time_dialog, null);
		setContentView(linearLayout);
		datePicker = (DatePicker)linearLayout.findViewById(R.id.recordDatePicker);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), onDateChangedListener);
		timePicker = (TimePicker)linearLayout.findViewById(R.id.recordTimePicker);
		// 24-hour mode makes the hourOfDay reported below match Calendar.HOUR_OF_DAY, from 0 to
		// 23.
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
			}
		});
		this.btnConfirm = (Button) linearLayout.findViewById(R.id.btnSelectTimeConfirm);
		this.btnConfirm.setOnClickListener(this);
		this.btnCancel = (Button) linearLayout.findViewById(R.id.btnSelectTimeCancel);
		this.btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSelectTimeConfirm:
			setTime();
			// The text is written before dismissing; cancel dismisses without touching the field.
			dismiss();
			break;
		case R.id.btnSelectTimeCancel:
			dismiss();
			break;
		default:
			break;
		}
	}
	@Override
	public void show(){
		// A fresh Calendar on each show discards picks from an earlier opening. Because neither
		// picker sets seconds, the seconds that setTime writes are those of this moment.
		calendar= Calendar.getInstance();
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), onDateChangedListener);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		super.show();
	}
	/**
	 * Each field below 10 gets a leading zero. MONTH 0 becomes month 1 and prints as 01, and hour
	 * 7, minute 5, second 9 print as 07:05:09.
	 */
	public void setTime(){
		StringBuffer timeSB = new StringBuffer();
		timeSB.append(calendar.get(Calendar.YEAR));
		timeSB.append("-");
		int month = calendar.get(Calendar.MONTH)+1;
		if (month < 10) {
			timeSB.append("0");
		}
		timeSB.append(month);
		timeSB.append("-");
		if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
			timeSB.append("0");
		}
		timeSB.append(calendar.get(Calendar.DAY_OF_MONTH));
		timeSB.append(" ");
		if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
			timeSB.append("0");
		}
		timeSB.append(calendar.get(Calendar.HOUR_OF_DAY));
		timeSB.append(":");
		if (calendar.get(Calendar.MINUTE) < 10) {
			timeSB.append("0");
		}
		timeSB.append(calendar.get(Calendar.MINUTE));
		timeSB.append(":");
		if (calendar.get(Calendar.SECOND) < 10) {
			timeSB.append("0");
		}
		timeSB.append(calendar.get(Calendar.SECOND));
		inputTime.setText(timeSB.toString());
	}
	/**
	 * Clamps February to its length before copying the picker's date into the calendar: in a leap
	 * year day 30 becomes 29, otherwise any day past 28 becomes 28. Every branch re-inits the
	 * picker with this same listener. The calendar is then read back from the view, so it holds
	 * the clamped value.
	 */
	protected DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {   
		@Override   
		public void onDateChanged(DatePicker view,int year, int monthOfYear, int dayOfMonth) {   	
			boolean mIsLeapYear = ((GregorianCalendar)calendar).isLeapYear(year);
			if(mIsLeapYear && monthOfYear == Calendar.FEBRUARY && dayOfMonth >29){
				view.init(year, monthOfYear, 29,onDateChangedListener);
			}
			else if(mIsLeapYear && monthOfYear == Calendar.FEBRUARY){
				view.init(year, monthOfYear, dayOfMonth,onDateChangedListener);
			}
			else if(!mIsLeapYear && monthOfYear == Calendar.FEBRUARY && dayOfMonth > 28){
				view.init(year, monthOfYear, 28,onDateChangedListener);
			}
			else{
				view.init(year, monthOfYear, dayOfMonth,onDateChangedListener);
			}
			calendar.set(Calendar.YEAR, view.getYear());
			calendar.set(Calendar.MONTH, view.getMonth());
			calendar.set(Calendar.DAY_OF_MONTH, view.getDayOfMonth());
			Log.i("xxxxxx", "view.getYear():"+view.getYear());
			Log.i("xxxxxx", "view.getMonth():"+view.getMonth());
			Log.i("xxxxxx", "view.getDayOfMonth():"+view.getDayOfMonth());
		}   
	}; 
}
