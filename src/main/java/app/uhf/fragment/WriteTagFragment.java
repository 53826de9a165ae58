/*
 * Writes raw words to a tag identified by the EPC taken from the host activity. The user picks a
 * memory bank, which presets offset and word length for known EPC sizes, then enters access
 * password, offset, length and data, all in hex. validateInput checks these before anything is
 * parsed. A WriteTagTask then selects the tag and writes on a background thread, and the write
 * button stays disabled until the task posts its result to the main thread. A successful write
 * into the EPC range updates the shown EPC and the activity's copy.
 */
package app.uhf.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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

import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.ReadWriteActivity;

public class WriteTagFragment extends DemoFragment implements View.OnClickListener{
	private Button helpButton, writeButton;
	private TextView epcText;
	private View rootView;
	private EditText accessPasswordEdit,
					 offsetEdit,
					 wordLengthEdit,
					 dataEdit;
	private RadioGroup memBankGroup;
	private ReadWriteActivity activity;
	private String epc;
	private TextView sendResultText, sendLengthText;
	/**
	 * Byte count of the current EPC, taken from its hex text with spaces removed: 24 hex digits
	 * give 12.
	 */
	private int epcByteLength;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_writetag, container, false);
		// Assumes the host is a ReadWriteActivity; initViews reads the EPC from it.
		activity = (ReadWriteActivity) getActivity();
		initViews();
		return rootView;
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_help) {
			showHelpDialog();
			return;
		}
		if (id == R.id.btn_writeTag) {
			// Inputs are parsed only after validateInput passes, so the setters below receive hex
			// text.
			if (validateInput()) {
				sendResultText.setText("");
				WriteTagTask task = new WriteTagTask();
				task.setEpc(epc);
				task.setAccessPassword(accessPasswordEdit.getText().toString());
				task.setOffset(offsetEdit.getText().toString());
				task.setMemBank(getMemBankCode());
				task.setWordLength(wordLengthEdit.getText().toString());
				task.setData(dataEdit.getText().toString());
				// Shows the byte count of the parsed data: 8 words give 16 bytes.
				sendLengthText.setText(String.format(AppConfig.getString(R.string.text_uhf_uhf_sendLength), task.data.length));
				new Thread(task).start();
				// The button stays disabled until the task posts its result, so only one write
				// runs from this screen at a time.
				setWriteButtonState(false);
			}
		}
	}

	/**
	 * Turns the checked radio button into the bank code the task parses as hex: EPC is 0, USER is
	 * 1 and RFU is 2. If no listed button is checked, the code stays 0.
	 */
	private String getMemBankCode() {
		int checkedId = memBankGroup.getCheckedRadioButtonId();
		String modeCode = "0";
		switch(checkedId){
			case R.id.radio_EPC:
				modeCode = "0";
				break;
			case R.id.radio_USER:
				modeCode = "1";
				break;
			case R.id.radio_RFU:
				modeCode = "2";
				break;
		}
		return modeCode;
	}

	private void initViews(){
		epc = activity.getEpc();
		epcText = (TextView) rootView.findViewById(R.id.text_epc);
		epcText.setText(epc);
		epcByteLength = epc.replace(" ","").length()/2;

		writeButton = (Button) rootView.findViewById(R.id.btn_writeTag);
		writeButton.setOnClickListener(this);
		helpButton= (Button) rootView.findViewById(R.id.btn_help);
		helpButton.setOnClickListener(this);

		accessPasswordEdit = (EditText) rootView.findViewById(R.id.edit_password);
		offsetEdit = (EditText) rootView.findViewById(R.id.edit_offset);
		memBankGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
		// The EPC button is checked before the listener below is set, so its presets don't run
		// here. Only a 16-byte EPC gets a starting length of 8.
		memBankGroup.check(R.id.radio_EPC); //EPC bank by default
		wordLengthEdit = (EditText) rootView.findViewById(R.id.edit_length);
		if (epcByteLength ==16){
			wordLengthEdit.setText("8");
		}

		dataEdit = (EditText) rootView.findViewById(R.id.text_send);
		dataEdit.setText("");
		sendResultText = (TextView) rootView.findViewById(R.id.text_sendResult);
		sendResultText.setText("");
		sendLengthText = (TextView) rootView.findViewById(R.id.text_sendLength);
		sendLengthText.setText("");
		memBankGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Presets are in words. EPC data begins at word 2, so a 12-byte EPC takes 6 words
				// and a 16-byte one takes 8. Any other EPC size leaves the fields unchanged.
				switch(group.getCheckedRadioButtonId()){
					case R.id.radio_EPC:
						//offset=2, length according epcByteLength
						if (epcByteLength== 12){
							offsetEdit.setText("2");
							wordLengthEdit.setText("6");
						}
						else if (epcByteLength== 16){
							offsetEdit.setText("2");
							wordLengthEdit.setText("8");
						}
						break;
					case R.id.radio_RFU:
						//offset=2, length=2
						offsetEdit.setText("2");
						wordLengthEdit.setText("2");
						break;
					case R.id.radio_USER:
						//offset=0, length=1
						offsetEdit.setText("0");
						wordLengthEdit.setText("1");
						break;
				}
			}
		});
		SharedPreferences sp=activity.getSharedPreferences("data",Context.MODE_PRIVATE);
		// Uses the default access password saved in the "data" preferences, or eight zero digits
		// when none is saved.
		accessPasswordEdit.setText(sp.getString("defaultAccpwd","00000000"));
	}

	private void showHelpDialog(){
		String[] items = new String[8];
		items[0] = AppConfig.getString(R.string.help_writeTag_first);
		items[1] = AppConfig.getString(R.string.help_writeTag_second);
		items[2] = AppConfig.getString(R.string.help_writeTag_third);
		items[3] = AppConfig.getString(R.string.help_writeTag_fourth);
		items[4] = AppConfig.getString(R.string.help_writeTag_fifth);
		items[5] = AppConfig.getString(R.string.help_writeTag_sixth);
		items[6] = AppConfig.getString(R.string.help_writeTag_seventh);
		items[7] = AppConfig.getString(R.string.help_writeTag_eighth);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(AppConfig.getString(R.string.alert_title_help));
		// Items are shown as a plain list with no tap action; the OK button only closes the
		// dialog.
		builder.setItems(items, null);
		builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}
	
	private boolean validateInput() {
		if (!isHexString(accessPasswordEdit.getText().toString())) {
			Toast.makeText(activity, AppConfig.getString(R.string.toast_error_accPwd), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!isHexString(offsetEdit.getText().toString())) {
			Toast.makeText(activity, AppConfig.getString(R.string.toast_error_offset), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!isHexString(wordLengthEdit.getText().toString())) {
			Toast.makeText(activity, AppConfig.getString(R.string.toast_error_length), Toast.LENGTH_SHORT).show();
			return false;
		}
		if(!isHexString(dataEdit.getText().toString().replace(" ",""))){
			Toast.makeText(activity, AppConfig.getString(R.string.toast_error_data), Toast.LENGTH_SHORT).show();
			return false;
		}
		// Each word is 4 hex digits, so a length of "8" needs 32 data digits and "A" (10 words)
		// needs 40. Spaces in the data are not counted.
		if((Integer.parseInt(wordLengthEdit.getText().toString(),16)*4) !=
				dataEdit.getText().toString().replace(" ","").length()){
			Toast.makeText(activity, AppConfig.getString(R.string.toast_error_dataLength), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	class WriteTagTask implements Runnable {
		byte[] epc;
		int accessPassword;
		short offset;
		byte memBank;
		byte wordLength;
		byte[] data;

		// 32-bit password, parsed as long so values with the top bit set fit
		public void setAccessPassword(String accessPassword) { this.accessPassword = (int) Long.parseLong(accessPassword, 16); }
		/**
		 * Offset and length are read as hex, so "10" means word 16.
		 */
		public void setOffset(String offset) {this.offset = Short.parseShort(offset, 16); }
		public void setMemBank(String memBank) { this.memBank = (byte) Integer.parseInt(memBank, 16); }
		public void setData(String data) { this.data = HexUtils.parseHex(data); }
		public void setEpc(String epc) {this.epc = HexUtils.parseHex(epc); }
		public void setWordLength(String wordLength) {this.wordLength = (byte) Integer.parseInt(wordLength, 16);}

		@Override
		public void run() {
			//select first then write
			int selectResult = MainActivity.reader.selectTag(accessPassword, epc);
			// The access password is the first argument to selectTag here. A nonzero result posts
			// the select error code and re-enables the button without writing.
			if (selectResult == 0) {
				final int writeResult = MainActivity.reader.transmitWithBuffer(memBank, offset, wordLength, data);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (writeResult == 0) {
							sendResultText.setText(AppConfig.getString(R.string.text_success_write));
							// The bank is the one the write was sent to (EPC code 0), whatever
							// the selection is when the result arrives.
							if (memBank == 0){
								// EPC data starts at word 2 and spans epc.length/2 words, so the
								// shown EPC changes only when the offset falls from word 2 up to
								// that end.
								if ((offset >=2) && (offset <epc.length/2+2)){
									//write epc success and update epc info
									System.arraycopy(data,0,epc,(offset-2)*2,(offset+data.length/2>epc.length/2+2)?(epc.length/2+2-offset)*2:data.length);
									// The fragment's text field and the activity both get the
									// regrouped hex, so later writes select the tag by its new
									// EPC.
									epcText.setText(WriteTagFragment.this.epc = HexUtils.toHexGrouped(epc));
									activity.setEpc(WriteTagFragment.this.epc);
								}
							}
						} else {
							sendResultText.setText(String.format(AppConfig.getString(R.string.text_fail_write), writeResult));
						}
						setWriteButtonState(true);
					}
				});
			}
			else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						sendResultText.setText(String.format(AppConfig.getString(R.string.text_uhf_selectTagtFail), selectResult));
						setWriteButtonState(true);
					}
				});
			}
		}
	}
	/**
	 * Switches the label between write and writing, and enables the button only when a new write
	 * may start.
	 */
	private void setWriteButtonState(boolean canWrite) {
		writeButton.setText(AppConfig.getString(canWrite? R.string.btn_uhf_writetag_write : R.string.btn_uhf_writetag_writing));
		writeButton.setEnabled(canWrite);
	}
}
