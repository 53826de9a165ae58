/*
 * Reads or writes a run of 4-byte pages on a card of type 6 through the BLE reader shared on
 * BleMainActivity; the start page and page count are entered in hex. A button click validates the
 * fields, connects a card and runs readBlock or writeBlock on a new thread between beginOperation
 * and endOperation. Results go to UltralightHandler as what-codes, and the handler updates the UID
 * and data fields and shows toasts. The validators run in a fixed order because each later one
 * parses fields that an earlier one has already checked.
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
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.Fragment;
import app.util.AppConfig;
import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.evdazo.bleNfc.command.SectorCommand;
import com.evdazo.bleNfc.device.callback.ConnectCallback;
import com.evdazo.bleNfc.error.CommandException;
import com.evdazo.bleNfc.hex.HexUtil;

public class BleUltralightFragment extends Fragment implements View.OnClickListener {

    private Button readButton;
    private Button writeButton;
    private EditText blockNoEdit;
    private EditText dataEdit;
    private EditText lengthEdit;
    private TextView uidText;

    private View rootView;
    private BleMainActivity activity;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; the
     * worker thread updates views only through it.
     */
    private UltralightHandler handler = new UltralightHandler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_readwrite_ultralight, container, false);
        activity = (BleMainActivity) getActivity();
        bindViews();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // reader is a static shared by every tab, so its cardListener is cleared here rather than
        // left set.
        BleMainActivity.reader.cardListener = null;
    }

    private void bindViews() {
        uidText = (TextView) rootView.findViewById(R.id.text_uid);
        // bindViews runs on every onCreateView, so the UID starts empty; the data field is not
        // cleared here.
        uidText.setText(null);
        blockNoEdit = (EditText) rootView.findViewById(R.id.edit_blockNo);
        lengthEdit = (EditText) rootView.findViewById(R.id.edit_length);
        dataEdit = (EditText) rootView.findViewById(R.id.edit_data);
        readButton = (Button) rootView.findViewById(R.id.btn_readBlock);
        readButton.setOnClickListener(this);
        writeButton = (Button) rootView.findViewById(R.id.btn_writeBlock);
        writeButton.setOnClickListener(this);
    }

    private boolean checkBlockNo() {
        // One or two hex digits, that is start pages 0x00 to 0xFF.
        if (!blockNoEdit.getText().toString().matches("[0-9a-fA-F]{1,2}")) {
            showToast(AppConfig.getString(R.string.toast_ble_pageError));
            return false;
        }
        return true;
    }

    private String formatBlockData(String data) {
        StringBuilder newData = new StringBuilder();
        // One group of 8 hex digits per page, each followed by a space; two pages give "0A0B0C0D
        // 01020304 ", and trailing digits short of a full group are dropped.
        for (int i = 0; i < (data.length() / 8); i++) {
            newData.append(data.substring(i * 8, 8 * (i + 1)));
            newData.append(" ");
        }
        return newData.toString();
    }

    /**
     * It parses lengthEdit unchecked, which is sound only because operateCard calls it after
     * checkLength has passed. Spaces are ignored, and the count sets the length: a count of "3"
     * requires 24 hex digits.
     */
    private boolean checkData() {
        if (!dataEdit.getText().toString().replace(" ", "")
                .matches("[0-9a-fA-F]+")) {
            showToast(AppConfig.getString(R.string.toast_ble_contentError));
            return false;
        } else {
            int real = dataEdit.getText().toString().replace(" ", "").length();
            int expect = Integer.parseInt(lengthEdit.getText().toString(), 16) * 8;
            if (real != expect) {
                showToast(AppConfig.getString(R.string.toast_ble_contentLengthError));
                return false;
            }
        }
        return true;
    }

    /**
     * The count must be one or two hex digits and not all zeros. Start plus count must not exceed
     * 256: start FE with count 2 gives 256 and passes, and count 3 gives 257 and is rejected. It
     * parses blockNoEdit, so it must follow checkBlockNo.
     */
    private boolean checkLength() {
        if (!lengthEdit.getText().toString().matches("[0-9a-fA-F]{1,2}")) {
            showToast(AppConfig.getString(R.string.toast_ble_quantityError));
            return false;
        } else if (lengthEdit.getText().toString().matches("0+")) {
            showToast(AppConfig.getString(R.string.toast_ble_quantityZero));
            return false;
        } else {
            int startBlockNo = Integer.parseInt(blockNoEdit.getText().toString(), 16);
            int quantity = Integer.parseInt(lengthEdit.getText().toString(), 16);
            if ((startBlockNo + quantity) > 256) {
                showToast(AppConfig.getString(R.string.toast_ble_outFF));
                return false;
            }
        }
        return true;
    }

    private void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private void operateCard(final int operation) {
        switch (operation) {
            case 0:
                // The || chain stops at the first failing check, so at most one error toast shows
                // and later checks parse only validated fields.
                if (!checkBlockNo() || !checkLength()) {
                    return;
                }
                break;
            case 1:
                if (!checkBlockNo() || !checkLength() || !checkData()) {
                    return;
                }
                break;
        }
        BleMainActivity.reader.connectCard((byte) 2, new ConnectCallback() {
            @Override
            public void onResult(boolean hasCard, int cardType, byte[] uid, byte[] ats) {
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
                    handler.sendEmptyMessage(UltralightHandler.OPERATION_NOTAG);
                }
            }
        });
    }

    /**
     * Reads all requested pages with one readSector call. A one-byte reply counts as failure;
     * otherwise the bytes are formatted four per group. Returns true only when the card type is 6,
     * getCard yields an object and the reply is longer than one byte.
     */
    private boolean readBlock(int cardType) {
        boolean isSuccess = true;
        // The byte cast keeps the low 8 bits, so page 0xFF becomes -1 with the same bit pattern.
        byte blockNo = (byte) Integer.parseInt(blockNoEdit.getText().toString(), 16);
        int length = Integer.parseInt(lengthEdit.getText().toString(), 16);
        byte[] readData = null;
        try {
            switch (cardType) {
                case 6:
                    SectorCommand sectorCommand = (SectorCommand) BleMainActivity.reader.getCard();
                    if (sectorCommand != null) {
                        String uid = sectorCommand.toHexString();
                        // The UID is posted before any page access, so the field updates even when
                        // the read fails.
                        handler.obtainMessage(UltralightHandler.OPERATION_UID, uid).sendToTarget();
                        readData = sectorCommand.readSector(blockNo, length);
                        if (readData.length == 1) {
                            handler.sendEmptyMessage(UltralightHandler.OPERATION_READFAIL);
                            isSuccess = false;
                        } else {
                            String strData = HexUtil.bytesToHex(readData);
                            handler.obtainMessage(UltralightHandler.OPERATION_READSUCCESS, formatBlockData(strData)).sendToTarget();
                        }
                    } else {
                        handler.sendEmptyMessage(UltralightHandler.OPERATION_NOTAG);
                        isSuccess = false;
                    }
                    break;
                default:
                    handler.sendEmptyMessage(UltralightHandler.OPERATION_NONULTRALIGHT);
                    isSuccess = false;
            }
        } catch (CommandException e) {
            handler.sendEmptyMessage(UltralightHandler.OPERATION_READFAIL);
            isSuccess = false;
        }
        return isSuccess;
    }

    private boolean writeBlock(int cardType) {
        boolean isSuccess = true;
        byte blockNo = (byte) Integer.parseInt(blockNoEdit.getText().toString(), 16);
        int length = Integer.parseInt(lengthEdit.getText().toString(), 16);
        // checkData required count times 8 hex digits, so this array holds exactly count times 4
        // bytes.
        byte[] writeData = HexUtil.hexToBytes(dataEdit.getText().toString().replace(" ", ""));
        try {
            switch (cardType) {
                case 6:
                    SectorCommand sectorCommand = (SectorCommand) BleMainActivity.reader.getCard();
                    if (sectorCommand != null) {
                        String uid = sectorCommand.toHexString();
                        handler.obtainMessage(UltralightHandler.OPERATION_UID, uid).sendToTarget();
                        boolean written = false;
                        byte[] unitData = null;
                        // Pages are written one at a time, 4 bytes each; the first page that fails ends the write
                        for (int i = 0; i < length; i++) {
                            unitData = new byte[4];
                            // Copies bytes i*4 to i*4+3; a count of 3 copies 0 to 3, 4 to 7 and 8
                            // to 11, which stays within the array sized above.
                            System.arraycopy(writeData, i * 4, unitData, 0, unitData.length);
                            // checkLength keeps start plus count at or below 256, so blockNo + i
                            // never passes page 0xFF before the byte cast.
                            written = sectorCommand.writeSectorSync((byte) (blockNo + i), unitData);
                            if (!written) {
                                break;
                            }
                        }
                        // written is false when a page failed and broke the loop; the code does
                        // not undo pages written before that one.
                        if (written) {
                            handler.sendEmptyMessage(UltralightHandler.OPERATION_WRITESUCCESS);
                        } else {
                            handler.sendEmptyMessage(UltralightHandler.OPERATION_WRITEFAIL);
                            isSuccess = false;
                        }
                    } else {
                        handler.sendEmptyMessage(UltralightHandler.OPERATION_NOTAG);
                        isSuccess = false;
                    }
                    break;
                default:
                    handler.sendEmptyMessage(UltralightHandler.OPERATION_NONULTRALIGHT);
                    isSuccess = false;
            }
        } catch (CommandException e) {
            handler.sendEmptyMessage(UltralightHandler.OPERATION_WRITEFAIL);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * An inner class, so it reaches the fragment's views. READSUCCESS fills the data field,
     * READFAIL clears it, UID only sets the UID text, the other codes only show a toast, and
     * unknown codes are ignored.
     */
    class UltralightHandler extends Handler {

        public static final int OPERATION_UID = 0x00;
        public static final int OPERATION_READSUCCESS = 0x01;
        public static final int OPERATION_WRITESUCCESS = 0x02;
        public static final int OPERATION_READFAIL = 0x03;
        public static final int OPERATION_WRITEFAIL = 0x04;
        public static final int OPERATION_NOTAG = 0x05;
        public static final int OPERATION_NONULTRALIGHT = 0x06;
        public static final int OPERATION_VALIDATE = 0x07;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UltralightHandler.OPERATION_UID:
                    uidText.setText((String) msg.obj);
                    break;
                case UltralightHandler.OPERATION_READFAIL:
                    showToast(AppConfig.getString(R.string.toast_ble_readFail));
                    dataEdit.setText(null);
                    break;
                case UltralightHandler.OPERATION_READSUCCESS:
                    showToast(AppConfig.getString(R.string.toast_ble_readSuccess));
                    dataEdit.setText((String) msg.obj);
                    break;
                case UltralightHandler.OPERATION_WRITEFAIL:
                    showToast(AppConfig.getString(R.string.toast_ble_writeFail));
                    break;
                case UltralightHandler.OPERATION_WRITESUCCESS:
                    showToast(AppConfig.getString(R.string.toast_ble_writeSuccess));
                    break;
                case UltralightHandler.OPERATION_NOTAG:
                    showToast(AppConfig.getString(R.string.toast_ble_notag));
                    break;
                case UltralightHandler.OPERATION_NONULTRALIGHT:
                    showToast(AppConfig.getString(R.string.toast_ble_nonUltralight));
                    break;
                case UltralightHandler.OPERATION_VALIDATE:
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
