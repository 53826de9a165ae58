/*
 * Reads or writes one 16-byte card block through the BLE reader shared on BleMainActivity, after
 * authenticating with a 6-byte key. A button click calls operateCard, which validates the hex
 * fields and asks the reader to connect a card. It then runs readBlock or writeBlock on a new
 * thread, between beginOperation and endOperation. Those methods do not touch views; they post
 * what-codes, some with a string payload, to MifareHandler, which sets the UID and data fields and
 * shows toasts. The worker thread reads the block number, key and key type from the views again,
 * so it uses the values present when it runs.
 */
package app.ble.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.Fragment;
import app.util.AppConfig;
import app.util.Logger;
import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.evdazo.bleNfc.command.AuthCommand;
import com.evdazo.bleNfc.device.callback.ConnectCallback;
import com.evdazo.bleNfc.error.CommandException;
import com.evdazo.bleNfc.hex.HexUtil;

public class BleMifareFragment extends Fragment implements View.OnClickListener {
    /**
     * Built in the field initializer, so the no-argument Handler binds to the looper of the thread
     * that constructs the fragment; every result from the worker thread reaches the views through
     * it.
     */
    private MifareHandler handler = new MifareHandler();

    private Button readButton;
    private Button writeButton;
    private TextView uidText;
    private EditText blockNoEdit;
    private EditText passwordEdit;
    private EditText dataEdit;
    private RadioGroup keyRadioGroup;

    private View rootView;
    private BleMainActivity activity;

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo("BleMifareFragment", "onPause: ");
        // reader is a static on BleMainActivity shared by every tab, so its cardListener is
        // cleared here rather than left set by this fragment.
        BleMainActivity.reader.cardListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_readwrite_mifare, container, false);
        // The cast requires the host to be BleMainActivity, otherwise it throws
        // ClassCastException; the activity is only used as the Toast context.
        activity = (BleMainActivity) getActivity();
        Logger.logInfo("BleMifareFragment", "onCreateView: ");
        bindViews();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("lastUid", uidText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Any checked id other than key B, including no selection, yields 0x0A.
     */
    private byte getKeyType() {
        if (keyRadioGroup.getCheckedRadioButtonId() == R.id.radio_keyB) {
            return (byte) 0x0B;
        } else {
            return (byte) 0x0A;
        }
    }

    private void bindViews() {
        uidText = (TextView) rootView.findViewById(R.id.text_uid);
        // bindViews runs on every onCreateView, so a recreated view starts with an empty UID and
        // data field and key B selected.
        uidText.setText(null);
        blockNoEdit = (EditText) rootView.findViewById(R.id.edit_blockNo);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_password);
        dataEdit = (EditText) rootView.findViewById(R.id.edit_data);
        dataEdit.setText(null);
        keyRadioGroup = (RadioGroup) rootView.findViewById(R.id.radios);
        keyRadioGroup.check(R.id.radio_keyB);
        readButton = (Button) rootView.findViewById(R.id.btn_readBlock);
        readButton.setOnClickListener(this);
        writeButton = (Button) rootView.findViewById(R.id.btn_writeBlock);
        writeButton.setOnClickListener(this);
    }

    private String formatBlockData(String data) {
        StringBuilder newData = new StringBuilder();
        // The block number is parsed as hex and incremented, so the remainder is 0 only for blocks
        // 0x03, 0x07, 0x0B and so on; for example block 0x07 gives 8 % 4 = 0, and block 0x05 gives
        // 6 % 4 = 2.
        int blockNoValue = Integer.parseInt(blockNoEdit.getText().toString(), 16);
        ++blockNoValue;
        int lineBlocks = blockNoValue % 0x04;
        if (lineBlocks == 0) {
            // Every fourth block is a sector trailer: key A, access bits and key B on their own lines
            newData.append(data.substring(0, 12)).append("\r\n").append(data.substring(12, 20)).append("\r\n").append(data.substring(20));
        } else {
            // Each group is 8 hex digits (4 bytes) plus a space, so 32 digits give four groups
            // with a trailing space; digits past the last full group of 8 are dropped.
            for (int i = 0; i < (data.length() / 8); i++) {
                newData.append(data.substring(i * 8, 8 * (i + 1)));
                newData.append(" ");
            }
        }
        return newData.toString();
    }

    private boolean checkBlockNo() {
        // One or two hex digits limit the block to 0x00 to 0xFF, so the later parseInt cannot
        // fail; the later byte cast turns 0x80 to 0xFF into negative bytes with the same bits.
        if (!blockNoEdit.getText().toString().matches("[0-9a-fA-F]{1,2}")) {
            showToast(AppConfig.getString(R.string.toast_ble_blockError));
            return false;
        }
        return true;
    }


    private boolean checkData() {
        // Spaces are stripped first, so text grouped by formatBlockData passes. An empty field
        // fails the hex test, which needs at least one digit, before the length test. Exactly 32
        // digits make the 16 bytes of one block.
        if (!dataEdit.getText().toString().replace(" ", "")
                .matches("[0-9a-fA-F]+")) {
            showToast(AppConfig.getString(R.string.toast_ble_contentError));
            return false;
        } else if (dataEdit.getText().toString().replace(" ", "")
                .length() != 32) {
            showToast(AppConfig.getString(R.string.toast_ble_contentLengthError));
            return false;
        }
        return true;
    }

    private boolean checkPassword() {
        // After spaces are removed, exactly 12 hex digits, that is a 6-byte key.
        if (!passwordEdit.getText().toString().replace(" ", "")
                .matches("[0-9a-fA-F]{12}")) {
            showToast(AppConfig.getString(R.string.toast_ble_pwdError));
            return false;
        }
        return true;
    }

    private void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Operation 0 reads and 1 writes. Fields are checked before connecting, so bad input never
     * reaches the card. The || chain stops at the first failed check, so at most one error toast
     * shows.
     */
    private void operateCard(final int operation) {
        switch (operation) {
            case 0:
                // Reading needs no data field, so checkData runs only for a write.
                if (!checkBlockNo() || !checkPassword()) {
                    return;
                }
                break;
            case 1:
                if (!checkBlockNo() || !checkPassword() || !checkData()) {
                    return;
                }
                break;
        }
        // The card calls run on a new thread, and results reach the views only through handler.
        BleMainActivity.reader.connectCard((byte) 1, new ConnectCallback() {
            @Override
            public void onResult(boolean hasCard, int cardType, byte[] uid, byte[] ats) {
                // Anything but a present card with a nonzero type counts as no tag.
                if (hasCard && cardType != 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An exception other than CommandException skips endOperation and
                                // beep; the catch only prints it.
                                BleMainActivity.reader.beginOperation();
                                boolean isSuccess = false;
                                switch (operation) {
                                    case 0:
                                        isSuccess = readBlock(cardType);
                                        break;
                                    case 1:
                                        isSuccess = writeBlock(cardType);
                                        break;
                                }
                                BleMainActivity.reader.endOperation();
                                BleMainActivity.beep(isSuccess);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    // Sent through the handler like every other result, so the toast shows on the
                    // handler's thread.
                    handler.sendEmptyMessage(MifareHandler.OPERATION_NOTAG);
                }
            }
        });
    }

    /**
     * Returns true only when the card type is 4, getCard yields an object, authentication succeeds
     * and the read returns more than one byte; each failing path posts exactly one message.
     */
    private boolean readBlock(int cardType) {
        boolean isSuccess = true;
        // For example "FF" parses to 255, and the cast keeps the low 8 bits, giving -1.
        byte blockNo = (byte) Integer.parseInt(blockNoEdit.getText().toString(), 16);
        byte keyType = getKeyType();
        byte[] pwdData = HexUtil.hexToBytes(passwordEdit.getText().toString().replace(" ", ""));

        byte[] readData = null;
        try {
            switch (cardType) {
                case 4:
                    AuthCommand authCommand = (AuthCommand) BleMainActivity.reader.getCard();
                    if (authCommand != null) {
                        String uid = authCommand.toHexString();
                        // The UID is posted before authentication, so the UID field updates even
                        // when the key is rejected.
                        handler.obtainMessage(MifareHandler.OPERATION_UID, uid).sendToTarget();
                        if (authCommand.sendSync(blockNo, keyType, pwdData)) {
                            readData = authCommand.readSync(blockNo);
                            // A one-byte reply is treated as a failed read and clears the data
                            // field; any longer reply is hex-formatted.
                            if (readData.length == 0x01) {
                                handler.sendEmptyMessage(MifareHandler.OPERATION_READFAIL);
                                isSuccess = false;
                            } else {
                                String strData = HexUtil.bytesToHex(readData);
                                handler.obtainMessage(MifareHandler.OPERATION_READSUCCESS, formatBlockData(strData)).sendToTarget();
                            }
                        } else {
                            // A failed authentication shows the verify-failure toast, not the
                            // read-failure one.
                            handler.sendEmptyMessage(MifareHandler.OPERATION_VALIDATE);
                            isSuccess = false;
                        }
                    } else {
                        handler.sendEmptyMessage(MifareHandler.OPERATION_NOTAG);
                        isSuccess = false;
                    }
                    break;
                default:
                    handler.sendEmptyMessage(MifareHandler.OPERATION_NONMIFARE);
                    isSuccess = false;
            }
        } catch (CommandException e) {
            handler.sendEmptyMessage(MifareHandler.OPERATION_READFAIL);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Follows the same path as readBlock, but writes the field data and posts WRITESUCCESS with no
     * payload, so the data field keeps its text.
     */
    private boolean writeBlock(int cardType) {
        boolean isSuccess = true;
        byte blockNo = (byte) Integer.parseInt(blockNoEdit.getText().toString(), 16);
        byte keyType = getKeyType();
        byte[] pwdData = HexUtil.hexToBytes(passwordEdit.getText().toString().replace(" ", ""));
        // checkData has already required 32 hex digits, so this gives 16 bytes.
        byte[] writeData = HexUtil.hexToBytes(dataEdit.getText().toString().replace(" ", ""));
        try {
            switch (cardType) {
                case 4:
                    AuthCommand authCommand = (AuthCommand) BleMainActivity.reader.getCard();
                    if (authCommand != null) {
                        String uid = authCommand.toHexString();
                        handler.obtainMessage(MifareHandler.OPERATION_UID, uid).sendToTarget();
                        if (authCommand.sendSync(blockNo, keyType, pwdData)) {
                            if (authCommand.writeSync(blockNo, writeData)) {
                                handler.sendEmptyMessage(MifareHandler.OPERATION_WRITESUCCESS);
                                isSuccess = true;
                            } else {
                                handler.sendEmptyMessage(MifareHandler.OPERATION_WRITEFAIL);
                                isSuccess = false;
                            }
                        } else {
                            handler.sendEmptyMessage(MifareHandler.OPERATION_VALIDATE);
                            isSuccess = false;
                        }
                    } else {
                        handler.sendEmptyMessage(MifareHandler.OPERATION_NOTAG);
                        isSuccess = false;
                    }
                    break;
                default:
                    handler.sendEmptyMessage(MifareHandler.OPERATION_NONMIFARE);
                    isSuccess = false;
            }
        } catch (CommandException e) {
            handler.sendEmptyMessage(MifareHandler.OPERATION_WRITEFAIL);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * An inner class, so it reaches the fragment's views. READSUCCESS fills the data field,
     * READFAIL clears it, UID only sets the UID text, the other codes only show a toast, and
     * unknown codes are ignored.
     */
    class MifareHandler extends Handler {

        public static final int OPERATION_UID = 0x00;
        public static final int OPERATION_READSUCCESS = 0x01;
        public static final int OPERATION_WRITESUCCESS = 0x02;
        public static final int OPERATION_READFAIL = 0x03;
        public static final int OPERATION_WRITEFAIL = 0x04;
        public static final int OPERATION_NOTAG = 0x05;
        public static final int OPERATION_NONMIFARE = 0x06;
        public static final int OPERATION_VALIDATE = 0x07;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case OPERATION_UID:
                    uidText.setText((String) msg.obj);
                    break;
                case OPERATION_READFAIL:
                    showToast(AppConfig.getString(R.string.toast_ble_readFail));
                    dataEdit.setText(null);
                    break;
                case OPERATION_READSUCCESS:
                    dataEdit.setText((String) msg.obj);
                    showToast(AppConfig.getString(R.string.toast_ble_readSuccess));
                    break;
                case OPERATION_WRITEFAIL:
                    showToast(AppConfig.getString(R.string.toast_ble_writeFail));
                    break;
                case OPERATION_WRITESUCCESS:
                    showToast(AppConfig.getString(R.string.toast_ble_writeSuccess));
                    break;
                case OPERATION_NOTAG:
                    showToast(AppConfig.getString(R.string.toast_ble_notag));
                    break;
                case OPERATION_NONMIFARE:
                    showToast(AppConfig.getString(R.string.toast_ble_nonMifare));
                    break;
                case OPERATION_VALIDATE:
                    showToast(AppConfig.getString(R.string.toast_ble_verifyFail));
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The read button passes 0 and the write button passes 1, matching the cases in
        // operateCard.
        switch (view.getId()) {
            case R.id.btn_readBlock:
                operateCard(0);
                break;
            case R.id.btn_writeBlock:
                operateCard(1);
                break;
        }
    }

}
