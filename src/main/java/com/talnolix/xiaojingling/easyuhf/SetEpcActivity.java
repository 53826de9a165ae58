/*
 * Collects a starting EPC as four-character groups, a number base, an increment, a begin index and
 * a quantity, then validates them. On success it starts WriteEpcSerialActivity with the built EPC
 * and the settings. The "type" extra, "12" or "16", chooses six or eight groups and sets the title
 * and defaults. The single-write button starts WriteEpcSingleActivity with an empty EPC and no
 * checks.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;

public class SetEpcActivity extends BaseActivity {
	private EditText epcFirst;
	private EditText epcSecond;
	private EditText epcThird;
	private LinearLayout layoutFourthEpc;
	private EditText epcFourth;
	private EditText epcFifth;
	private EditText epcSixth;
	private EditText epcSeventh;
	private LinearLayout layoutEighthEpc;
	private EditText epcEighth;
	private TextView textFirstGroup;
	private TextView textSecondGroup;
	private EditText beginIndexEdit;
	private EditText quantityEdit;
	private Button serialButton;
	private Button singleButton;
	/**
	 * Read from the intent before initViews; it picks the group count and sets the begin index
	 * limit to type * 2.
	 */
	private String type;
	private Spinner growSpinner;
	/**
	 * Selected increment text; "1" when the spinner reports nothing selected.
	 */
	private String growValue;
	/**
	 * Selected base text, compared with "16" and "10"; "16" when nothing is selected.
	 */
	private String epcMode;
	private Spinner modeSpinner;
	private String beginIndex;
	private String quantity;
	

	public static void start(Context context, String type) {
		Intent intent = new Intent(context, SetEpcActivity.class);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	/**
	 * Checks run in order and the first failing check shows a toast and returns errorCount + 1.
	 * The increment check instead adds one and still returns, so a result of 0 means every check
	 * passed. On success beginIndex and quantity are stored for the caller.
	 */
	private int buildEpc(StringBuilder builder, int errorCount) {
		if (TextUtils.equals(type, "12")) {
			// Six groups, leaving out the fourth field, which is hidden and not looked up for type
			// "12".
			String[] parts = { epcFirst.getText().toString(), epcSecond.getText().toString(),
					epcThird.getText().toString(), epcFifth.getText().toString(), epcSixth.getText().toString(),
					epcSeventh.getText().toString() };
			if (!checkParts(parts, epcMode)) {
				Toast.makeText(this, AppConfig.getString(R.string.toast_error_initialEPC), Toast.LENGTH_SHORT).show();
				return errorCount + 1;
			} else {
				// Groups are upper-cased and joined in pairs, each pair followed by a space:
				// "1234","abcd","0000","1111","2222","0001" gives "1234ABCD 00001111 22220001 ".
				builder.append(parts[0].toUpperCase());
				builder.append(parts[1].toUpperCase() + " ");
				builder.append(parts[2].toUpperCase());
				builder.append(parts[3].toUpperCase() + " ");
				builder.append(parts[4].toUpperCase());
				builder.append(parts[5].toUpperCase() + " ");
			}

		} else {
			String[] parts = { epcFirst.getText().toString(), epcSecond.getText().toString(),
					epcThird.getText().toString(), epcFourth.getText().toString(), epcFifth.getText().toString(),
					epcSixth.getText().toString(), epcSeventh.getText().toString(), epcEighth.getText().toString() };
			if (!checkParts(parts, epcMode)) {
				Toast.makeText(this, AppConfig.getString(R.string.toast_error_initialEPC), Toast.LENGTH_SHORT).show();
				return errorCount + 1;
			} else {
				builder.append(parts[0].toUpperCase());
				builder.append(parts[1].toUpperCase() + " ");
				builder.append(parts[2].toUpperCase());
				builder.append(parts[3].toUpperCase() + " ");
				builder.append(parts[4].toUpperCase());
				builder.append(parts[5].toUpperCase() + " ");
				builder.append(parts[6].toUpperCase());
				builder.append(parts[7].toUpperCase() + " ");
			}
		}
		if (!isDigits(beginIndexEdit.getText().toString())) {
			Toast.makeText(this, AppConfig.getString(R.string.toast_error_beginIndex), Toast.LENGTH_SHORT).show();
			return errorCount + 1;
		} else if (!(Integer.parseInt(beginIndexEdit.getText().toString()) > 0)
				|| !(Integer.parseInt(beginIndexEdit.getText().toString()) <= Integer.parseInt(type) * 2)) {
			Toast.makeText(this, AppConfig.getString(R.string.toast_error_outBeginIndex), Toast.LENGTH_SHORT).show();
			return errorCount + 1;
		} else {
			beginIndex = beginIndexEdit.getText().toString();
		}
		if (!isDigits(quantityEdit.getText().toString())) {
			Toast.makeText(this, AppConfig.getString(R.string.toast_error_quantity), Toast.LENGTH_SHORT).show();
			return errorCount + 1;
		} else if (!(Integer.parseInt(quantityEdit.getText().toString()) > 0)) {
			Toast.makeText(this, AppConfig.getString(R.string.toast_error_quantity), Toast.LENGTH_SHORT).show();
			return errorCount + 1;
		} else {
			quantity = quantityEdit.getText().toString();
		}
		// Only decimal mode checks that the increment is all digits.
		if (TextUtils.equals(epcMode, "10")) {
			if (!growValue.matches("[0-9]+")) {
				Toast.makeText(this, AppConfig.getString(R.string.toast_error_incrementDec), Toast.LENGTH_SHORT).show();
				errorCount++;
			}
		}
		return errorCount;
	}

	/**
	 * In mode "16" each group must be exactly four hex digits and in mode "10" exactly four
	 * decimal digits; "00AF" passes the first and fails the second.
	 */
	private boolean checkParts(String[] parts, String mode) {
		String matchString = "";
		if (TextUtils.equals(mode, "16")) {
			matchString = "[0-9a-fA-F]{4}";
		} else if (TextUtils.equals(mode, "10")) {
			matchString = "[0-9]{4}";
		}
		for (String part : parts) {
			if (!part.matches(matchString)) {
				return false;
			}
		}
		return true;
	}

	private boolean isDigits(String digit) {
		// At most nine digits, so parseInt cannot overflow.
		return digit.matches("[0-9]{1,9}");
	}

	private void readTypeFromIntent() {
		type = getIntent().getStringExtra("type");
	}

	private void initViews() {
		epcFirst = (EditText) findViewById(R.id.edit_epcFirst);
		epcSecond = (EditText) findViewById(R.id.edit_epcSecond);
		epcThird = (EditText) findViewById(R.id.edit_epcThird);
		// The fourth and eighth fields are looked up only for type "16", which is the only case
		// where buildEpc reads them.
		epcFifth = (EditText) findViewById(R.id.edit_epcFifth);
		epcSixth = (EditText) findViewById(R.id.edit_epcSixth);
		epcSeventh = (EditText) findViewById(R.id.edit_epcSeventh);
		beginIndexEdit = (EditText) findViewById(R.id.edit_epc_beginPosition);

		// 进制模式
		modeSpinner = (Spinner) findViewById(R.id.edit_epc_mode);
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				epcMode = (String) modeSpinner.getSelectedItem();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				epcMode = "16";
			}
		});

		// 递加量
		growSpinner = (Spinner) findViewById(R.id.edit_epc_growValue);
		growSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				growValue = (String) growSpinner.getSelectedItem();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				growValue = "1";
			}

		});

		quantityEdit = (EditText) findViewById(R.id.edit_epc_number);
		serialButton = (Button) findViewById(R.id.btn_writeEpc_serial);
		serialButton.setOnClickListener(this);
		singleButton = (Button) findViewById(R.id.btn_writeEpc_single);
		singleButton.setOnClickListener(this);

		if (TextUtils.equals(type, "12")) {
			showTitle(AppConfig.getString(R.string.title_set12Configuration));
			layoutFourthEpc = (LinearLayout) findViewById(R.id.layout_forthEpc);
			layoutEighthEpc = (LinearLayout) findViewById(R.id.layout_eighthEpc);
			layoutFourthEpc.setVisibility(View.GONE);
			layoutEighthEpc.setVisibility(View.GONE);
			// Type "12" defaults: last group "0001" and begin index 24, the top of its allowed
			// range.
			epcSeventh.setText("0001");
			textFirstGroup = (TextView) findViewById(R.id.text_firstGroup);
			textSecondGroup = (TextView) findViewById(R.id.text_secondGroup);
			textFirstGroup.setText(AppConfig.getString(R.string.text_uhf_setepc_first_12));
			textSecondGroup.setText(AppConfig.getString(R.string.text_uhf_setepc_second_12));
			beginIndexEdit.setText("24");
		} else if (TextUtils.equals(type, "16")) {
			showTitle(AppConfig.getString(R.string.title_set16Configuration));
			epcFourth = (EditText) findViewById(R.id.edit_epcForth);

			epcEighth = (EditText) findViewById(R.id.edit_epcEighth);

		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// buildEpc is given 0, so the serial screen starts only if every check passed.
		int errorCount = 0;
		StringBuilder builder;
		switch (v.getId()) {
		case R.id.btn_writeEpc_serial:
			builder = new StringBuilder();
			errorCount = buildEpc(builder, errorCount);
			if (errorCount == 0) {
				WriteEpcSerialActivity.start(this, builder.toString(), epcMode, growValue, beginIndex, quantity,
						type);
			}
			break;
		case R.id.btn_writeEpc_single:
			// No validation here: an empty EPC and the type are passed on.
			WriteEpcSingleActivity.start(this, "", type);
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setepc);

		// Must come before initViews, which branches on type.
		readTypeFromIntent();
		initViews();

	}

}
