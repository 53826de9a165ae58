/*
 * Screen that reads, writes and locks the EPC of a single UHF tag, given an initial EPC and a
 * byte-length type ("12" or "16") through the start intent. The EPC is edited as 4-hex-digit
 * groups, which buildEpc validates and joins into one uppercase hex string. Each click starts a
 * task that disables the three action buttons and chains callbacks on the inherited reader:
 * inventory then select then write for writing, inventory alone for reading, and select then write
 * then lock for locking. The lock password is kept in the "data" shared preferences under
 * "lockPwd" between visits.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.xiaojingling.easyuhf.R;

public class BUWriteEpcSingleActivity extends BUBaseActivity implements View.OnClickListener {

	/**
	 * epcType is compared to "12" and "16" to pick the layout and is parsed as the expected EPC
	 * byte length; epcValue is the incoming EPC text.
	 */
	private String epcType, epcValue;
	private TextView typeText, readResultText, writeResultText, readLengthText, lockResultText;
	/**
	 * Each edit holds one 4-hex-digit group; the fourth and eighth are only looked up when the
	 * type is "16".
	 */
	private EditText firstEpcEdit, secondEpcEdit, thirdEpcEdit, fourthEpcEdit, fifthEpcEdit, sixthEpcEdit,
			seventhEpcEdit, eighthEpcEdit;
	private EditText passwordEdit;

	private LinearLayout fourthEpcLayout, eighthEpcLayout;
	private TextView firstGroupText, secondGroupText;

	private Button lockButton, readButton, writeButton;

	/**
	 * Appended after "0" as the read length when no tag data is available.
	 */
	private String byteUnit = AppConfig.getString(R.string.text_byte);

	/**
	 * 启动写EPC界面
	 *
	 * @param context 上下文
	 * @param epc     epc字段
	 * @param type    epc类型
	 */
	public static void start(Context context, String epc, String type) {
		// The "epc" and "type" keys must match the ones readIntentExtras reads.
		Intent intent = new Intent(context, BUWriteEpcSingleActivity.class);
		intent.putExtra("epc", epc);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_writeepc_single);

		// Must run before initViews, which branches on epcType and fills the groups from epcValue.
		readIntentExtras();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_writeEpc_single: {
				StringBuilder builder = new StringBuilder();
				// buildEpc returns 0 only after appending all groups; on 1 it has already shown
				// the error toast, so nothing else happens.
				if (0 == buildEpc(builder)) {
					writeResultText.setText("");
					writeButton.setText(AppConfig.getString(R.string.btn_uhf_writingEPC));
					WriteEpcTask writeTask = new WriteEpcTask();
					// Six groups give 24 hex digits (12 bytes) for type "12"; eight give 32 digits
					// (16 bytes) otherwise.
					writeTask.epcBytes = HexUtils.parseHex(builder.toString());
					writeTask.execute();
				}
			}
			break;

			case R.id.btn_readEpc_single: {
				readResultText.setText("");
				readLengthText.setText("");
				readButton.setText(AppConfig.getString(R.string.btn_uhf_readingEPC));
				new ReadEpcTask().execute();
			}
			break;

			case R.id.btn_lockEpc_single: {
				StringBuilder builder = new StringBuilder();
				// buildEpc runs before the password check, so invalid groups show their toast even
				// when the password toast follows.
				int ret = buildEpc(builder);
				if (!isPasswordValid()) {
					showToast(AppConfig.getString(R.string.toast_error_lockPwd));
				} else {
					if (0 == ret) {
						lockResultText.setText("");
						lockButton.setText(AppConfig.getString(R.string.btn_uhf_lockingEPC));
						// The password is stored only when both the password and the EPC groups
						// pass their checks, just before the lock starts.
						savePassword();
						LockEpcTask lockTask = new LockEpcTask();
						lockTask.setEpc(builder.toString());
						lockTask.setPassword(passwordEdit.getText().toString());
						lockTask.execute();
					}
				}
			}
			break;
		}
	}

	@Override
	protected void enableControls() {
		super.enableControls();

		// These overrides are what ActivityRegistry.resumeAll and pauseAll reach, so the three
		// action buttons follow the screen-wide state.
		setActionButtonsEnabled(true);
	}

	@Override
	protected void disableControls() {
		super.disableControls();

		setActionButtonsEnabled(false);
	}

	/**
	 * 读取Activity接收的Extra参数
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		epcValue = intent.getStringExtra("epc");
		epcType = intent.getStringExtra("type");
	}

	/**
	 * 初始化界面显示
	 */
	private void initViews() {
		setActionBarTitle(AppConfig.getString(R.string.title_writeEPC));
		findViewById(R.id.topLine).setVisibility(View.VISIBLE);

		typeText = findViewById(R.id.text_type);

		writeButton = findViewById(R.id.btn_writeEpc_single);
		writeButton.setOnClickListener(this);

		readButton = findViewById(R.id.btn_readEpc_single);
		readButton.setOnClickListener(this);

		firstEpcEdit = findViewById(R.id.edit_epcFirst);
		secondEpcEdit = findViewById(R.id.edit_epcSecond);
		thirdEpcEdit = findViewById(R.id.edit_epcThird);
		fifthEpcEdit = findViewById(R.id.edit_epcFifth);
		sixthEpcEdit = findViewById(R.id.edit_epcSixth);
		seventhEpcEdit = findViewById(R.id.edit_epcSeventh);

		writeResultText = findViewById(R.id.text_writeEpcResult);
		writeResultText.setText("");
		readResultText = findViewById(R.id.text_readEpcResult);
		readResultText.setText("");
		readLengthText = findViewById(R.id.text_readEpcLength);
		readLengthText.setText("");

		passwordEdit = findViewById(R.id.edit_password);
		// Restores the last saved lock password, or leaves the field empty if none was saved.
		passwordEdit.setText(getSharedPreferences("data", MODE_PRIVATE).getString("lockPwd", ""));
		lockButton = findViewById(R.id.btn_lockEpc_single);
		lockButton.setOnClickListener(this);
		lockResultText = findViewById(R.id.text_lockEpcResult);

		// For type "12" the fourth and eighth rows are hidden, leaving six groups; the seventh is
		// prefilled with "0001", which fillEpcFields overwrites when an EPC was passed in.
		if (TextUtils.equals(epcType, "12")) {
			typeText.setText(AppConfig.getString(R.string.text_uhf_setepc_title));
			fourthEpcLayout = findViewById(R.id.layout_forthEpc);
			eighthEpcLayout = findViewById(R.id.layout_eighthEpc);
			fourthEpcLayout.setVisibility(View.GONE);
			eighthEpcLayout.setVisibility(View.GONE);

			seventhEpcEdit.setText("0001");
			firstGroupText = findViewById(R.id.text_firstGroup);
			secondGroupText = findViewById(R.id.text_secondGroup);
			firstGroupText.setText(AppConfig.getString(R.string.text_uhf_setepc_first_12));
			secondGroupText.setText(AppConfig.getString(R.string.text_uhf_setepc_second_12));
		} else if (TextUtils.equals(epcType, "16")) {
			// Only type "16" looks up the fourth and eighth edits that buildEpc and fillEpcFields
			// use outside the "12" branch.
			fourthEpcEdit = findViewById(R.id.edit_epcForth);
			eighthEpcEdit = findViewById(R.id.edit_epcEighth);
		}
		fillEpcFields();
	}

	/**
	 * 填充EPC输入框
	 */
	private void fillEpcFields() {
		// After spaces are removed the EPC must hold at least 24 characters for "12" or 32
		// otherwise, or substring throws.
		if (!TextUtils.isEmpty(epcValue)) {
			epcValue = epcValue.replaceAll(" ", "");

			firstEpcEdit.setText(epcValue.substring(0, 4));
			secondEpcEdit.setText(epcValue.substring(4, 8));
			thirdEpcEdit.setText(epcValue.substring(8, 12));

			// For "12" the characters from 12 to 24 go into the fifth to seventh edits, skipping
			// the hidden fourth row.
			if (TextUtils.equals(epcType, "12")) {
				fifthEpcEdit.setText(epcValue.substring(12, 16));
				sixthEpcEdit.setText(epcValue.substring(16, 20));
				seventhEpcEdit.setText(epcValue.substring(20, 24));
			} else {
				fourthEpcEdit.setText(epcValue.substring(12, 16));
				fifthEpcEdit.setText(epcValue.substring(16, 20));
				sixthEpcEdit.setText(epcValue.substring(20, 24));
				seventhEpcEdit.setText(epcValue.substring(24, 28));
				eighthEpcEdit.setText(epcValue.substring(28, 32));
			}
		}
	}

	/**
	 * 保存输入的密码
	 */
	private void savePassword() {
		SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
		editor.putString("lockPwd", passwordEdit.getText().toString());
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * 构建EPC字段数据
	 *
	 * @param builder String构建器
	 * @return 构建是否成功, 1表示填写的数据是错误的, 0表示构建成功
	 */
	private int buildEpc(StringBuilder builder) {
		// The builder is appended to only on success; for example groups "abcd" and "0001"
		// contribute "ABCD0001".
		if (TextUtils.equals(epcType, "12")) {
			String[] array = {
					firstEpcEdit.getText().toString(), secondEpcEdit.getText().toString(),
					thirdEpcEdit.getText().toString(), fifthEpcEdit.getText().toString(),
					sixthEpcEdit.getText().toString(), seventhEpcEdit.getText().toString()
			};
			if (allGroupsValid(array)) {
				builder.append(array[0].toUpperCase());
				builder.append(array[1].toUpperCase());
				builder.append(array[2].toUpperCase());
				builder.append(array[3].toUpperCase());
				builder.append(array[4].toUpperCase());
				builder.append(array[5].toUpperCase());
				return 0;
			} else {
				Toast.makeText(this, AppConfig.getString(R.string.toast_error_initialEPC), Toast.LENGTH_SHORT).show();
				return 1;
			}
		} else {
			String[] array = {
					firstEpcEdit.getText().toString(), secondEpcEdit.getText().toString(),
					thirdEpcEdit.getText().toString(), fourthEpcEdit.getText().toString(),
					fifthEpcEdit.getText().toString(), sixthEpcEdit.getText().toString(),
					seventhEpcEdit.getText().toString(), eighthEpcEdit.getText().toString()
			};
			if (allGroupsValid(array)) {
				builder.append(array[0].toUpperCase());
				builder.append(array[1].toUpperCase());
				builder.append(array[2].toUpperCase());
				builder.append(array[3].toUpperCase());
				builder.append(array[4].toUpperCase());
				builder.append(array[5].toUpperCase());
				builder.append(array[6].toUpperCase());
				builder.append(array[7].toUpperCase());
				return 0;
			} else {
				Toast.makeText(this, AppConfig.getString(R.string.toast_error_initialEPC), Toast.LENGTH_SHORT).show();
				return 1;
			}
		}
	}

	/**
	 * 判断数组中的全部字符串是否符合规则
	 */
	private boolean allGroupsValid(String[] array) {
		for (String str : array) {
			// Each group must be exactly four hex digits in either case, so "12G4", "123" and an
			// empty field all fail.
			if (!str.matches("[0-9a-fA-F]{4}")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断密码是否合法
	 */
	private boolean isPasswordValid() {
		String password = passwordEdit.getText().toString();
		// Rejects empty input, the all-zero value and anything other than exactly eight hex
		// digits, so "1A2B3C4D" passes and "1A2B" does not.
		if (TextUtils.isEmpty(password) || "00000000".equals(password) ||
				!password.matches("[0-9a-fA-F]{8}")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 设置所有操作按钮的使能状态
	 */
	private void setActionButtonsEnabled(boolean enable) {
		// Disabling all three keeps a further click from starting another reader operation until a
		// callback enables them again.
		writeButton.setEnabled(enable);
		readButton.setEnabled(enable);
		lockButton.setEnabled(enable);
	}

	/**
	 * Inventories tags, checks that the first tag's EPC length matches the type, selects that tag
	 * and writes epcBytes over its EPC.
	 */
	class WriteEpcTask {
		byte[] epcBytes;

		int epcWordCount = 0;

		WriteEpcTask() {
			try {
				// Converts the byte length to 16-bit words: "12" gives 6 and "16" gives 8; a
				// non-numeric type falls back to 0.
				epcWordCount = Integer.parseInt(epcType) / 2;
			} catch (Exception e) {
				e.printStackTrace();
				epcWordCount = 0;
			}
		}

		public void execute() {
			setActionButtonsEnabled(false);

			reader.inventory((code, records) -> {
				if (code == 0) {
					// Only the first record of the inventory is used.
					if (records.size() > 0) {
						final byte[] epc = records.get(0).getData();
						// A type "12" screen facing a 16-byte tag reports the invalid-length
						// message and writes nothing.
						if (epc.length != Integer.parseInt(epcType)) {
							writeResultText.setText(String.format(AppConfig.getString(R.string.text_invalidLength), epcType));
						} else {
							reader.select(error -> {
								if (error == 0) {
									// epcWordCount is passed with the new epcBytes, so a type "12"
									// write covers 6 words.
									reader.write(code1 -> {
										if (code1 == 0) {
											writeResultText.setText(AppConfig.getString(R.string.text_success_writeEPC));
										} else {
											writeResultText.setText(String.format(
													AppConfig.getString(R.string.text_fail_writeEPC), code1));
										}
									}, new byte[4], epc, (byte) 1, (short) 2, (short) epcWordCount, epcBytes);
								} else {
									writeResultText.setText(String.format(AppConfig.getString(R.string.text_fail_writeEPC), error));
								}
							}, epc);
						}
					} else {
						writeResultText.setText(AppConfig.getString(R.string.toast_error_notag));
					}
				} else {
					writeResultText.setText(String.format(AppConfig.getString(R.string.text_fail_readEPC), code));
				}

				// Runs at the end of the inventory callback on every path; the select and write
				// callbacks only set the result text.
				setActionButtonsEnabled(true);
				writeButton.setText(AppConfig.getString(R.string.btn_uhf_writeEPC));
			});
		}
	}

	/**
	 * Inventories tags and shows the first tag's EPC as hex with its byte length.
	 */
	class ReadEpcTask {
		public void execute() {
			setActionButtonsEnabled(false);

			reader.inventory((code, records) -> {
				String strLength;
				if (code == 0) {
					if (records.size() > 0) {
						StringBuilder builder = new StringBuilder();
						byte[] epc = records.get(0).getData();
						// Each byte becomes two uppercase hex digits with a space after every
						// fourth byte; bytes 30 00 12 34 AB show as "30001234 AB".
						for (int i = 0; i < epc.length; ++i) {
							builder.append(String.format("%02X", epc[i]));
							if ((i + 1) % 4 == 0) {
								builder.append(" ");
							}
						}
						readResultText.setText(builder.toString());
						strLength = String.format(AppConfig.getString(R.string.text_epcLength), epc.length);
					} else {
						readResultText.setText(AppConfig.getString(R.string.toast_error_notag));
						// With no tag or a failed inventory the length shows as "0" followed by
						// the byte unit.
						strLength = String.format("0%s", byteUnit);
					}
				} else {
					readResultText.setText(String.format(AppConfig.getString(R.string.text_fail_readEPC), code));
					strLength = String.format("0%s", byteUnit);
				}

				readLengthText.setText(strLength);
				readButton.setText(AppConfig.getString(R.string.btn_uhf_readEPC));
				setActionButtonsEnabled(true);
			});
		}
	}

	/**
	 * Selects the tag by its EPC, writes the password bytes to it, and then issues the lock, each
	 * step starting only when the previous callback returns 0.
	 */
	class LockEpcTask {
		byte[] epcBytes;
		byte[] passwordBytes;

		public void setPassword(String password) {
			// Left-pads with zeros to eight digits, so "1A2B" would become "00001A2B"; the
			// password must be at most eight characters or substring throws.
			String targetPwd = "00000000".substring(0, 8 - password.length()) +
					password;
			passwordBytes = HexUtils.parseHexUnchecked(targetPwd);
		}

		public void setEpc(String epc) {
			epcBytes = HexUtils.parseHex(epc);
		}

		public void execute() {
			setActionButtonsEnabled(false);

			// Every failing step reports its own code and restores the buttons and lock label, as
			// does the lock callback on both outcomes.
			reader.select(code -> {
				if (code == 0) {
					reader.write(code1 -> {
						if (code1 == 0) {
							reader.lock(code11 -> {
								if (code11 == 0) {
									lockResultText.setText(AppConfig.getString(R.string.text_success_operate));
								} else {
									lockResultText.setText(String.format(AppConfig.getString(R.string.text_fail_operate), code11));
								}

								setActionButtonsEnabled(true);
								lockButton.setText(AppConfig.getString(R.string.btn_uhf_writeSingle_lock));
							}, passwordBytes, epcBytes, (byte) 0, (byte) 2);
						} else {
							lockResultText.setText(String.format(AppConfig.getString(R.string.text_fail_operate), code1));
							setActionButtonsEnabled(true);
							lockButton.setText(AppConfig.getString(R.string.btn_uhf_writeSingle_lock));
						}
					}, new byte[4], epcBytes, (byte) 0, (short) 2, (short) 2, passwordBytes);
				} else {
					lockResultText.setText(String.format(AppConfig.getString(R.string.text_fail_operate), code));
					setActionButtonsEnabled(true);
					lockButton.setText(AppConfig.getString(R.string.btn_uhf_writeSingle_lock));
				}
			}, epcBytes);
		}
	}
}
