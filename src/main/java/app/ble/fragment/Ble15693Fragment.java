/*
 * Reads or writes consecutive 4-byte blocks of a tag through the static reader in BleMainActivity,
 * using hex typed into the block number, quantity and data fields. A button click goes to execute,
 * which validates the fields and asks the reader to search for a card. When a tag is found,
 * readBlock or writeBlock runs on a new thread between startOperation and finishOperation, and the
 * outcome is beeped. The worker thread never touches views: it posts numbered messages to
 * ReadWriteHandler, which sets the UID label and data field and shows toasts. onPause clears the
 * reader's cardListener.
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

import app.util.AppConfig;
import app.util.Logger;
import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.evdazo.bleNfc.command.BlockCommand;
import com.evdazo.bleNfc.device.callback.SearchCardCallback;
import com.evdazo.bleNfc.error.CommandException;
import com.evdazo.bleNfc.hex.HexUtil;
import android.support.v4.app.Fragment;

public class Ble15693Fragment extends Fragment implements android.view.View.OnClickListener {
        private BleMainActivity activity;
        /**
         * Created in a field initializer, so the Handler binds to the Looper of the thread that
         * constructs the fragment; worker-thread results are posted here so views are updated on
         * that thread.
         */
        private ReadWriteHandler handler = new ReadWriteHandler();

        private TextView uidText;
        private EditText blockNoEdit;
        private EditText quantityEdit;
        private EditText dataEdit;
        private Button readButton;
        private Button writeButton;

        private View rootView;

        @Override
        public void onPause() {
            super.onPause();
            Logger.logInfo("Ble15693Fragment", "onPause: ");
            // Leaves the shared reader with no card listener while this page is not in the
            // foreground.
            BleMainActivity.reader.cardListener = null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_readwrite_15693, container, false);
            // Kept for showToast; the cast requires the host to be a BleMainActivity, otherwise a
            // ClassCastException is thrown here.
            activity = (BleMainActivity) getActivity();

            Logger.logInfo("Ble15693Fragment", "onCreateView: ");

            bindViews();

            return rootView;
        }

        private void bindViews() {
            uidText = (TextView)rootView.findViewById(R.id.text_uid);
            // The UID label starts empty; message 0 from a read or write fills it once a tag
            // answers.
            uidText.setText(null);
            blockNoEdit = (EditText)rootView.findViewById(R.id.edit_blockNo);
            quantityEdit = (EditText)rootView.findViewById(R.id.edit_quantity);
            dataEdit = (EditText)rootView.findViewById(R.id.edit_data);
            readButton = (Button) rootView.findViewById(R.id.btn_readBlock);
            readButton.setOnClickListener(this);
            writeButton = (Button)rootView.findViewById(R.id.btn_writeBlock);
            writeButton.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Type 0 means read and 1 means write, and both execute and the worker thread switch
            // on these values; clicks from any other view return without doing anything.
            int type = 0;
            switch (id) {
                case R.id.btn_readBlock:
                    type = 0;
                    break;
                case R.id.btn_writeBlock:
                    type = 1;
                    break;
                default:
                    return;
            }
            execute(type);
        }
    private boolean checkBlockNo() {
        // One or two hex digits only, so the block number is 0x00 to 0xFF and fits the byte cast
        // in readBlock and writeBlock; for example "1A" is block 26.
        if (!blockNoEdit.getText().toString().matches("[0-9a-fA-F]{1,2}")) {
            showToast(AppConfig.getString(R.string.toast_ble_addrError));
            return false;
        }
        return true;
    }

    private boolean checkQuantity() {
        // The first test lets any number of hex digits pass; the second rejects all-zero input
        // such as "0" or "000", so at least one block is requested.
        if (!quantityEdit.getText().toString().matches("[0-9a-fA-F]+")) {
            showToast(AppConfig.getString(R.string.toast_ble_quantityError));
            return false;
        }
        if (quantityEdit.getText().toString().matches("0+")) {
            showToast(AppConfig.getString(R.string.toast_ble_quantityZero));
            return false;
        }
        return true;
    }

    private boolean checkData() {
        // Spaces are ignored, so "01020304 05060708" passes in the same spaced form that a
        // successful read puts into this field.
        if (!dataEdit.getText().toString().replace(" ", "").matches("[0-9a-fA-F]+")) {
            showToast(AppConfig.getString(R.string.toast_ble_contentError));
            return false;
        }
        // Each block is 8 hex characters (4 bytes): with quantity "2" the data must hold 16 hex
        // digits. This check runs only after checkQuantity has passed in execute's chain, so
        // parseInt is given hex digits.
        if (dataEdit.getText().toString().replace(" ", "").length()
                != Integer.parseInt(quantityEdit.getText().toString(), 16) * 8) {
            showToast(AppConfig.getString(R.string.toast_ble_contentLengthError));
            return false;
        }
        return true;
    }

    private void execute(final int type) {
        switch (type) {
            case 0:
                // Reading needs a valid block number and count; writing also needs data whose
                // length matches the count. A failed check has already shown its own toast.
                if (!checkBlockNo() || !checkQuantity()) {
                    return;
                }
                break;
            case 1:
                if (!checkBlockNo() || !checkQuantity() || !checkData()) {
                    return;
                }
                break;
            default:
                break;
        }

        // The search answers through a callback; the operation starts only inside it, after a tag
        // has been reported.
        BleMainActivity.reader.searchCard((byte)0x02, new SearchCardCallback() {
            @Override
            public void onSearchResult(boolean found, int cardType, byte[] uid, byte[] ats) {
                if (!found || cardType == 0) {
                    // Code 5 shows the no-tag toast.
                    handler.sendEmptyMessage(5);
                    return;
                }
                // Card commands run on a new thread; startOperation comes before them and
                // finishOperation after, and beep reports whether the operation succeeded.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BleMainActivity.reader.startOperation();
                            boolean success = false;
                            switch (type) {
                                case 0:
                                    success = readBlock(cardType);
                                    break;
                                case 1:
                                    success = writeBlock(cardType);
                                    break;
                                default:
                                    break;
                            }
                            BleMainActivity.reader.finishOperation();
                            BleMainActivity.beep(success);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    private boolean readBlock(int cardType) {
        // The fields are read again here, on the worker thread after the search, so the values
        // used are the text present at that moment.
        byte blockNo = (byte) Integer.parseInt(blockNoEdit.getText().toString(), 16);
        byte quantity = (byte) Integer.parseInt(quantityEdit.getText().toString(), 16);

        try {
            // card type 5 is the only one handled as an ISO 15693 tag
            if (cardType == 5) {
                BlockCommand command = (BlockCommand)BleMainActivity.reader.getCard();
                if (command != null) {
                    String uid = command.toHexString();
                    // The UID is posted before the read, so the label updates even when the read
                    // then fails.
                    handler.obtainMessage(0, uid).sendToTarget();

                    byte[] data = command.readBlocks(blockNo, quantity);
                    // A one-byte reply is taken as a failure rather than block data; message 3
                    // shows the read-fail toast and clears the data field.
                    if (data.length == 1) {
                        handler.sendEmptyMessage(3);
                        return false;
                    }
                    // The data field is refilled in the spaced form that checkData accepts, so the
                    // same text can be written straight back.
                    handler.obtainMessage(1, toSpacedHex(HexUtil.bytesToHex(data))).sendToTarget();
                    return true;
                }
                // A search that reported a tag but left no card object with the reader is shown as
                // the no-tag toast.
                handler.sendEmptyMessage(5);
                return false;
            }
            else {
                handler.sendEmptyMessage(6);
                return false;
            }
        } catch (CommandException ex) {
            // A command error is shown as a read failure and returns false, so the beep signals
            // failure.
            handler.sendEmptyMessage(3);
            return false;
        }
    }

    private boolean writeBlock(int cardType) {
        byte blockNo = (byte) Integer.parseInt(blockNoEdit.getText().toString(), 16);
        byte quantity = (byte) Integer.parseInt(quantityEdit.getText().toString(), 16);
        // Spaces are removed exactly as in checkData; quantity times 8 hex digits become quantity
        // times 4 bytes.
        byte[] data = HexUtil.hexToBytes(dataEdit.getText().toString().replace(" ", ""));

        try {
            if (cardType == 5) {
                BlockCommand command = (BlockCommand)BleMainActivity.reader.getCard();
                if (command != null) {
                    String uid = command.toHexString();
                    handler.obtainMessage(0, uid).sendToTarget();

                    // A false return and a CommandException both send message 4; success sends
                    // message 2 and leaves the fields unchanged.
                    if (!command.writeBlocks(blockNo, quantity, data)) {
                        handler.sendEmptyMessage(4);
                        return false;
                    }
                    handler.sendEmptyMessage(2);
                    return true;
                }
                handler.sendEmptyMessage(5);
                return false;
            }
            else {
                handler.sendEmptyMessage(6);
                return false;
            }
        } catch (CommandException ex) {
            handler.sendEmptyMessage(4);
            return false;
        }
    }

    // Splits the hex string into groups of 8 characters (one 4-byte block each), each followed by a space.
    private String toSpacedHex(String hex) {
        StringBuilder builder = new StringBuilder();
        // Integer division drops any tail shorter than 8 characters; "0102030405060708" becomes
        // "01020304 05060708 " with a trailing space.
        for (int i = 0; i < hex.length() / 8; ++i) {
            builder.append(hex.substring(i * 8, (i + 1) * 8));
            builder.append(" ");
        }
        return builder.toString();
    }

    private void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Code 0 sets the UID label, 1 fills the data field and 2 to 7 show result toasts, with 3 also
     * clearing the data field. msg.obj is cast to String for every code; only codes 0 and 1 carry
     * text, and for the rest it is null.
     */
    class ReadWriteHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String text = (String)msg.obj;
            switch (msg.what) {
                case 0:
                    uidText.setText(text);
                    break;
                case 1:
                    dataEdit.setText(text);
                    showToast(AppConfig.getString(R.string.toast_ble_readSuccess));
                    break;
                case 2:
                    showToast(AppConfig.getString(R.string.toast_ble_writeSuccess));
                    break;
                case 3:
                    showToast(AppConfig.getString(R.string.toast_ble_readFail));
                    dataEdit.setText(null);
                    break;
                case 4:
                    showToast(AppConfig.getString(R.string.toast_ble_writeFail));
                    break;
                case 5:
                    showToast(AppConfig.getString(R.string.toast_ble_notag));
                    break;
                case 6:
                    showToast(AppConfig.getString(R.string.toast_ble_non15693));
                    break;
                case 7:
                    showToast(AppConfig.getString(R.string.toast_ble_verifyFail));
                    break;
                default:
                    break;
            }
        }
    }
}
