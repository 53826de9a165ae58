/*
 * Provides a screen for reading or writing one memory bank of the tag whose EPC the host activity
 * holds. onCreateView binds the views through initViews, which also fills in defaults for address,
 * length and the stored access password. A button click validates the fields, disables both
 * operation buttons, copies the field values into a ReadTask or WriteTask and runs it on a new
 * thread. Each task selects the tag with the password and EPC, then reads or writes the bank, and
 * posts the outcome to the main looper, where the status text and buttons are restored. A
 * successful EPC-bank write also rewrites the activity's cached EPC.
 */
package app.uhf.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;
import app.util.HexUtils;
import com.talnolix.xiaojingling.easyuhf.DoubleFreqPageActivity;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import service.IvrJackService;

public class UhfTagFragment extends DemoFragment implements View.OnClickListener {
	private View rootView;
	private TextView epcText;
	private EditText passwordEdit, addressEdit, lengthEdit, dataEdit;
	private TextView dataLengthText;
	private RadioGroup radioGroup;
	private Button readButton, writeButton,helpButton;
	/**
	 * Host cast in onCreateView; it supplies the current EPC and preferences, and receives the new
	 * EPC after an EPC write.
	 */
	private DoubleFreqPageActivity activity;
	
	/**
	 * Maps the checked radio button to the bank code as a hex string, which setBank parses later:
	 * RFU gives 2, TID gives 3, USER gives 1, and anything else, including the EPC button, gives
	 * 0. validateInputs compares against "3" to refuse writes to the TID choice.
	 */
	private String getBank(){
		String bank;
		switch (radioGroup.getCheckedRadioButtonId()) {
		case R.id.radio_RFU:
			bank = "2";
			break;
		case R.id.radio_TID:
			bank = "3";
			break;
		case R.id.radio_USER:
			bank = "1";
			break;
		default:
			bank = "0";
			break;
		}
		return bank;
	}
	
	/**
	 * Must run after rootView and activity are set, because it reads the EPC from the activity and
	 * finds every view under rootView.
	 */
	private void initViews() {
		epcText = (TextView) rootView.findViewById(R.id.text_epc);
		epcText.setText(activity.getEpc());
		passwordEdit = (EditText) rootView.findViewById(R.id.edit_password);
		addressEdit =  (EditText) rootView.findViewById(R.id.edit_address);
		addressEdit.setText("2");
		radioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
		// The button is checked before the listener is attached, so the address 2 and length 6 set
		// above match the EPC case and are not applied a second time.
		radioGroup.check(R.id.radio_EPC);
		lengthEdit =  (EditText) rootView.findViewById(R.id.edit_length);
		lengthEdit.setText("6");
		dataEdit = (EditText) rootView.findViewById(R.id.text_data);
		dataEdit.setText("");
		dataLengthText = (TextView) rootView.findViewById(R.id.text_dataLength);
		dataLengthText.setText("");
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any bank change overwrites what the user typed for address and length; both are
				// hex word values that the tasks' setOffset and setLength parse later.
				switch (group.getCheckedRadioButtonId()) {
				case R.id.radio_EPC:
					addressEdit.setText("2");
					lengthEdit.setText("6");
					break;
				case R.id.radio_RFU:
					addressEdit.setText("2");
					lengthEdit.setText("2");
					break;
				case R.id.radio_TID:
				case R.id.radio_USER:
					addressEdit.setText("0");
					lengthEdit.setText("4");
					break;
				}
			}
		});
		readButton = (Button) rootView.findViewById(R.id.btn_readOperate);
		readButton.setOnClickListener(this);
		writeButton = (Button) rootView.findViewById(R.id.btn_writeOperate);
		writeButton.setOnClickListener(this);
		helpButton = (Button) rootView.findViewById(R.id.btn_help);
		helpButton.setOnClickListener(this);
	
	

		// Uses the access password stored under "defaultAccpwd" in the private "data" preferences,
		// or the literal default when that key is absent.
		SharedPreferences preferences= activity.getSharedPreferences("data", Context.MODE_PRIVATE);
		passwordEdit.setText(preferences.getString("defaultAccpwd","00000000"));
	}
	
	/**
	 * Shows eight help strings as a list; the items have no click listener and the OK button only
	 * closes the dialog.
	 */
	private void showHelpDialog() {
		String[] toSetMessages = new String[8];
		toSetMessages[0] = AppConfig
				.getString(R.string.help_uhf_first);
		toSetMessages[1] = AppConfig
				.getString(R.string.help_uhf_second);
		toSetMessages[2] = AppConfig
				.getString(R.string.help_uhf_third);
		toSetMessages[3] = AppConfig
				.getString(R.string.help_uhf_fourth);
		toSetMessages[4] = AppConfig
				.getString(R.string.help_uhf_fifth);
		toSetMessages[5] = AppConfig
				.getString(R.string.help_uhf_sixth);
		toSetMessages[6] = AppConfig
				.getString(R.string.help_uhf_seventh);
		toSetMessages[7] = AppConfig
				.getString(R.string.help_uhf_eighth);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				activity);
		builder.setTitle(AppConfig.getString(R.string.alert_title_help));
		builder.setItems(toSetMessages, null);
		builder.setPositiveButton(
				AppConfig.getString(R.string.alert_ok_close),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}
	
	/**
	 * Checks run in order and stop at the first failure with a single toast; the method returns
	 * true only when every check passes. Both operations need hex password, address and length. A
	 * write must also avoid bank 3, hold hex data once spaces are stripped, and carry exactly four
	 * hex digits per word of length. For example, length "6" means 6 words, so the data must be 24
	 * hex digits, that is 12 bytes.
	 */
	private boolean validateInputs(String operation) {
		if (!isHexString(passwordEdit.getText().toString()))
			Toast.makeText(activity,
					AppConfig.getString(R.string.toast_error_accPwd),
					Toast.LENGTH_SHORT).show();
		else if (!isHexString(addressEdit.getText().toString()))
			Toast.makeText(activity,
					AppConfig.getString(R.string.toast_error_offset),
					Toast.LENGTH_SHORT).show();
		else if (!isHexString(lengthEdit.getText().toString()))
			Toast.makeText(activity,
					AppConfig.getString(R.string.toast_error_length),
					Toast.LENGTH_SHORT).show();
		else if (TextUtils.equals(operation, "write")
				&& TextUtils.equals(getBank(), "3")) {
			Toast.makeText(
					activity,
					AppConfig
							.getString(R.string.toast_uhf_uhf_tid),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.equals(operation, "write")
				&& !isHexString(dataEdit.getText().toString().replace(" ", "")))
			Toast.makeText(activity,
					AppConfig.getString(R.string.toast_error_data),
					Toast.LENGTH_SHORT).show();
		else if (TextUtils.equals(operation, "write")
				&& dataEdit.getText().toString().replace(" ", "").length() != 4 * Integer.parseInt(lengthEdit.getText().toString(), 16))
			Toast.makeText(activity,
					AppConfig.getString(R.string.toast_error_dataLength),
					Toast.LENGTH_SHORT).show();
		else 
			return true;
		return false;
	}
		
	/**
	 * Only read and write are toggled, so help stays usable while a task runs.
	 */
	private void setButtonsEnabled(boolean enabled) {
		readButton.setEnabled(enabled);
		writeButton.setEnabled(enabled);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_uhf, container, false);
		// The cast is unchecked, so any other host activity makes it throw ClassCastException.
		activity = (DoubleFreqPageActivity) getActivity();
		
		initViews();
		return rootView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_help:
			showHelpDialog();
			break;
		case R.id.btn_readOperate:
			// With no reader connected, the click only shows a toast and starts nothing.
			if (MainActivity.connected) {
				if (validateInputs("read")){
					// Old output is cleared and both buttons are disabled before the thread
					// starts; only the task's posted callback enables them again, so no second
					// operation can start in the meantime.
					dataEdit.setText("");
					dataLengthText.setText("");
					readButton.setText(AppConfig
							.getString(R.string.btn_uhf_readtag_reading));
					setButtonsEnabled(false);
					ReadTask readTask = new ReadTask();
					// The setters parse the field text on the main thread, so edits made while the
					// task runs do not reach it.
					readTask.setEpc(activity.getEpc());
					readTask.setPassword(passwordEdit.getText().toString());
					readTask.setOffset(addressEdit.getText().toString());
					readTask.setBank(getBank());
					readTask.setLength(lengthEdit.getText().toString());
					new Thread(readTask).start();
				}
			} else
				Toast.makeText(
						activity,
						AppConfig
								.getString(R.string.toast_error_noReader),
						Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_writeOperate:
			if (MainActivity.connected) {
				if (validateInputs("write")){
					dataLengthText.setText("");
					writeButton.setText(AppConfig
							.getString(R.string.btn_uhf_writetag_writing));
					setButtonsEnabled(false);
					WriteTask writeTask = new WriteTask();
					writeTask.setEpc(activity.getEpc());
					writeTask.setPassword(passwordEdit.getText().toString());
					writeTask.setOffset(addressEdit.getText().toString());
					writeTask.setBank(getBank());
					writeTask.setLength(lengthEdit.getText().toString());
					writeTask.setData(dataEdit.getText().toString());
					new Thread(writeTask).start();
					// setData has already filled writeTask.data on this thread, so the sent byte
					// count shown here does not depend on the worker.
					dataLengthText.setText(String.format(AppConfig
							.getString(R.string.text_uhf_uhf_sendLength), writeTask.data.length));
				}
			} else
				Toast.makeText(
						activity,
						AppConfig
								.getString(R.string.toast_error_noReader),
						Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends the password and EPC through selectTag first. A bank read happens only when that
	 * returns 0.
	 */
	class ReadTask implements Runnable {
		/**
		 * The setters fill these before the thread starts; data is set only after a successful
		 * read.
		 */
		byte[] epc;
		int password;
		short offset;
		byte bank;
		byte length;
		byte[] data;
		
		public void setPassword(String text) {
			// Parsed as hex into an int, through a long so passwords above 7FFFFFFF fit.
			password = (int) Long.parseLong(text, 16);
		}
		
		public void setOffset(String text) {
			// Hex word address; Short.parseShort throws NumberFormatException for values above
			// 7FFF.
			offset = Short.parseShort(text, 16);
		}
		
		public void setBank(String text) {
			// Parsed through int so hex values up to FF fit, wrapping into negative bytes above
			// 7F: "FF" becomes 255, then -1.
			bank = (byte) Integer.parseInt(text, 16);
		}
		
		public void setEpc(String text) {
			epc = HexUtils.parseHex(text);
		}
		
		public void setLength(String text) {
			length = (byte) Integer.parseInt(text, 16);
		}
		
		@Override
		public void run() {
			// A nonzero result skips the read. readResult then stays 0, but it is only looked at
			// when result is 0.
			final int result = MainActivity.reader.selectTag(password, epc);
			// The read runs on this worker too, so the main thread never waits for the tag.
			final IvrJackService.Payload payload = new IvrJackService.Payload();
			final int readResult = result == 0 ? MainActivity.reader.transmitWithResult(bank, offset, length, payload) : 0;

			// Views are changed only inside this Runnable on the main looper and never from the
			// worker thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					if (result == 0){//验证密码成功
						// This second post runs after the outer Runnable has finished, so the
						// button text and enabled state are restored before the data appears.
						new Handler(Looper.getMainLooper()).post(new Runnable() {							
								@Override
								public void run() {
									if (readResult == 0) {
										data = payload.bytes;
										// Shows the bytes as spaced hex; the count line uses
										// data.length, which is in bytes, not words.
										dataEdit.setText(HexUtils.toHexSpaced(data));
										dataLengthText.setText(String.format(
												AppConfig.getString(R.string.text_uhf_hf_receiveLength),
												data.length));
									} else {
										dataEdit.setText("");
										dataLengthText.setText(String.format(
												AppConfig.getString(R.string.text_uhf_hf_readFail),
												readResult));
									}
								}
							});

					}else {//验证密码失败
						dataEdit.setText("");
						// Code -206 gets its own reader-error message; any other nonzero code is
						// shown by its number.
						if (result == -206)
							dataLengthText.setText(AppConfig.getString(R.string.text_uhf_hf_errorUHFReader));
						else
							dataLengthText.setText(String.format(AppConfig.getString(R.string.text_uhf_selectTagtFail), result));						
					}

					// This runs after both branches, so the buttons come back whether the select
					// succeeded or failed.
					readButton.setText(AppConfig
							.getString(R.string.btn_uhf_readtag_read));
					setButtonsEnabled(true);
					
				}
			});
		}
		
	}
	
	/**
	 * Follows the same select-then-transfer flow as ReadTask, but sends data with
	 * transmitWithBuffer and may update the cached EPC.
	 */
	class WriteTask implements Runnable {
		byte[] epc;
		int password;
		short offset;
		byte bank;
		byte length;
		byte[] data;
		
		public void setPassword(String text) {
			password = (int) Long.parseLong(text, 16);
		}
		
		public void setOffset(String text) {
			offset = Short.parseShort(text, 16);
		}
		
		public void setBank(String text) {
			bank = (byte) Integer.parseInt(text, 16);
		}
		
		public void setData(String text) {
			// data keeps its own byte count and length is sent separately; only validateInputs
			// keeps the two consistent.
			data = HexUtils.parseHex(text);
		}
		
		public void setEpc(String text) {
			epc = HexUtils.parseHex(text);
		}
		
		public void setLength(String text) {
			length = (byte) Integer.parseInt(text, 16);
		}
		
		@Override
		public void run() {
			final int result = MainActivity.reader.selectTag(password, epc);			
			// The write runs on this worker too, so the main thread never waits for the tag.
			final int writeResult = result == 0 ? MainActivity.reader.transmitWithBuffer(bank, offset, length, data) : 0;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (result == 0){//验证密码成功							
						new Handler(Looper.getMainLooper())
								.post(new Runnable() {
									@Override
									public void run() {
										if (writeResult == 0) {
											dataLengthText
													.setText(AppConfig
															.getString(R.string.text_success_write));
											// Only an EPC-bank write whose start word lies in the
											// cached EPC counts, that is from word 2 up to but not
											// including epc.length / 2 + 2.
											if (radioGroup
													.getCheckedRadioButtonId() == R.id.radio_EPC
													&& (offset >= 2) && (offset < epc.length / 2 + 2)) {
												// Updates the cached EPC with the bytes just
												// written: word offset 2 is EPC byte 0, so the data
												// lands at byte (offset − 2) × 2. The new EPC is then
												// shown and passed to setEpc. As in
												// WriteTagFragment, only words inside the EPC count.
												System.arraycopy(data, 0,
														epc, (offset - 2) * 2,
														(offset + data.length / 2 > epc.length / 2 + 2) ? (epc.length / 2 + 2 - offset) * 2 : data.length);
												// The copy changes epc in place, so it is encoded
												// again and sent to both the label and the activity
												// to keep them in step.
												String epcString = HexUtils
														.toHex(epc);
												epcText.setText(epcString);
												activity
														.setEpc(epcString);
											}
										} else {
											dataLengthText
													.setText(String
															.format(AppConfig
																	.getString(R.string.text_fail_write),
																	writeResult));
										}
									}
								});
					}else {//验证密码失败
						// Same split as in ReadTask: -206 reports a reader error, and other codes
						// are shown by number.
						if (result == -206)
							dataLengthText
									.setText(AppConfig
											.getString(R.string.text_uhf_hf_errorUHFReader));
						else
							dataLengthText
									.setText(String
											.format(AppConfig
													.getString(R.string.text_uhf_selectTagtFail),
													result));
					}

					// This runs on every path, so the write button's label and both buttons come
					// back even when the select fails.
					writeButton.setText(AppConfig.getString(R.string.btn_uhf_writetag_write));
					setButtonsEnabled(true);
				}
			});				
		}
	}
}
