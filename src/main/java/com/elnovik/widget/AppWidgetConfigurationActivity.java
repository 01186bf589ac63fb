package com.elnovik.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elnovik.R;
import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

/**
 * Shown when a widget is placed, to pick how often the widget refreshes.
 */
public class AppWidgetConfigurationActivity extends AppCompatActivity {

	static final String TAG = "AppWidgetConfigurationActivity";
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private Button doneButton;
	private RadioGroup frequenciesRadio;

	/**
	 * Parallel arrays: button i shows label i of widget_frequencies and carries interval i in
	 * milliseconds, so both lengths and the string array must match.
	 */
	int[] buttonsIds = { R.id.freq_1, R.id.freq_2, R.id.freq_3, R.id.freq_4 };
	long[] frequenciesValues = {
			TimeUnit.MINUTES.toMillis(10),
			TimeUnit.MINUTES.toMillis(30),
			TimeUnit.HOURS.toMillis(1),
			TimeUnit.HOURS.toMillis(6)};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() does not return; the rest of onCreate still runs.
			finish();
		}

		setContentView(R.layout.activity_appwidget_configure);

		frequenciesRadio = (RadioGroup) findViewById(R.id.frequencies_radio);
		doneButton = (Button) findViewById(R.id.done);
		String[] frequenciesStrings = getResources().getStringArray(R.array.widget_frequencies);

		for (int i = 0; i < buttonsIds.length; i++) {
			RadioButton radioButton = (RadioButton) frequenciesRadio.findViewById(buttonsIds[i]);
			radioButton.setText(frequenciesStrings[i]);
			radioButton.setTag(frequenciesValues[i]);
		}

		// The first option (10 minutes) is preselected, so a checked button always exists when
		// Done is pressed.
		frequenciesRadio.check(buttonsIds[0]);
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				RadioButton radioButton = (RadioButton) frequenciesRadio.findViewById(
						frequenciesRadio.getCheckedRadioButtonId());

				// The setting is global, not per widget id; rescheduling replaces the single
				// repeating alarm for all widgets.
				SharedPreference.writeLong("widget_freq", (Long) radioButton.getTag());
				WidgetProvider.scheduleAlarms(getApplicationContext());
			
				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});
	}
}
