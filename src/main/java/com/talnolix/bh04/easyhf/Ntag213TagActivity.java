/*
 * Runs reads, writes, password and protection setup and a signature read against a tag held to a
 * BLE NFC reader, with one button per operation. A click maps to an operation code from 1 to 8,
 * runOperation checks the text fields that code needs, and the reader is asked to search for a
 * card. When a card is found, executeOperation runs on a new thread inside a card session and
 * checks the tag with verifyTag before sending commands. Each step is appended to logBuffer, and a
 * message code is posted to MessageHandler, which copies the log or UID into the views on the
 * thread that built the activity.
 */
package com.talnolix.bh04.easyhf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;
import app.util.Logger;

import com.talnolix.xiaojingling.easyuhf.R;
import com.evdazo.bleNfc.command.ReadRangeCommand;
import com.evdazo.bleNfc.device.BleNfcDevice;
import com.evdazo.bleNfc.device.DeviceManager;
import com.evdazo.bleNfc.error.CommandException;
import com.evdazo.bleNfc.hex.HexUtil;

import java.util.Arrays;

/**
 * Reaches the reader through the shared BleMainActivity.reader and takes clicks from its own
 * buttons through the onClick inherited as a listener.
 */
public class Ntag213TagActivity extends BleBackActivity {
    private Button changeAddressButton;
    private Button changeEncryptionButton;
    private Button changePasswordButton;
    /**
     * Written by the worker thread in executeOperation and read by MessageHandler when it gets
     * message 2, so a value is only shown after that message is posted.
     */
    private String cardUid = "";
    private Button helpButton;
    private BleNfcDevice device;
    private EditText dataEdit;
    private Button readDataButton;
    private Button readSigButton;
    private Button writeDataButton;
    private Button writePwdButton;
    private EditText addressEdit;
    private EditText passwordEdit;
    private RadioGroup protectionGroup;
    private Button pwdVerifyButton;
    private EditText messageEdit;
    private EditText newPasswordEdit;
    private TextView uidText;
    /**
     * Passed unchanged to requestSearchCard on every operation.
     */
    private byte searchMode = 1;
    /**
     * Shared between the worker thread, which appends steps, and MessageHandler, which copies or
     * clears it on the UI side; StringBuffer's synchronized methods keep each single append or
     * delete whole.
     */
    private StringBuffer logBuffer = new StringBuffer();
    /**
     * Built while the activity is constructed, so its no-argument Handler constructor binds it to
     * that thread's Looper and every handleMessage runs there rather than on the worker thread.
     */
    private Ntag213TagActivity.MessageHandler messageHandler = new Ntag213TagActivity.MessageHandler();

    /**
     * Runs on the worker thread from runOperation, between beginCardSession and endCardSession. It
     * returns false, after posting message 0, when the card type is not 6, getCard gives null, or
     * verifyTag rejects the tag. It also returns false, after posting message 4, when a
     * CommandException ends the operation. A completed operation returns true even when the tag
     * refused a write, because refusals are only logged; the result drives the beep.
     */
    private boolean executeOperation(int operation, int cardType) {
        if (cardType == 6) {
            // The cast assumes that a card of type 6 is returned as a ReadRangeCommand.
            ReadRangeCommand command = (ReadRangeCommand) this.device.getCard();
            if (command != null) {
                if (!this.verifyTag(command)) {
                    this.messageHandler.sendEmptyMessage(0);
                    return false;
                }
                // The UID is captured before the log is cleared and message 2 is posted, so the
                // UID view updates while the operation is still running.
                this.cardUid = command.toHexString();
                // Clearing first makes the log show only this run's steps; the handler reads the
                // same buffer when it gets message 3.
                this.logBuffer.delete(0, this.logBuffer.length());
                this.messageHandler.sendEmptyMessage(2);

                try {
                    // The codes match onClick: 1 read, 2 write, 3 set password and protection, 4
                    // verify then write, 5 change password, 6 change protection, 7 change start
                    // address, 8 read signature.
                    switch (operation) {
                        case 1:
                            // checkAddress allows one or two hex digits, so the parse gives 0 to
                            // 255 before the byte cast. For example "FF" gives 255, which becomes
                            // byte -1, and "%02X" still prints it as "FF" because Formatter shows
                            // a negative byte as unsigned.
                            byte readAddr = (byte) Integer.parseInt(this.addressEdit.getText().toString(), 16);
                            this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_readBlockData),
                                    String.format("%02X", readAddr))).append("\r\n");
                            // Posting before the blocking tag call lets the UI show the step being
                            // tried while the reader waits for the reply.
                            this.messageHandler.sendEmptyMessage(3);
                            // The same address is passed as both start and end, so a single
                            // address is read.
                            byte[] data = command.readRange(readAddr, readAddr);
                            this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_return))
                                    .append(HexUtil.bytesToHex(data)).append("\r\n");
                            break;
                        case 2:
                            byte writeAddr = (byte) Integer.parseInt(this.addressEdit.getText().toString(), 16);
                            // checkData has already required exactly eight hex digits here, which
                            // is four bytes.
                            byte[] writeData = HexUtil.hexToBytes(this.dataEdit.getText().toString());
                            this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_writeData),
                                    String.format("%02X", writeAddr), HexUtil.bytesToHex(writeData))).append("\r\n");
                            this.messageHandler.sendEmptyMessage(3);
                            // The boolean from writeSectorSync only picks the success or failure
                            // text; a refusal does not end the method early.
                            if (command.writeSectorSync(writeAddr, writeData)) {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeDataSuccess));
                            } else {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeDataFail));
                            }

                            this.logBuffer.append("\r\n");
                            break;
                        case 3:
                            // The address typed here is not used for the password write. It
                            // becomes the last byte of the value written to address 41 at the end
                            // of this sequence.
                            byte authAddr = (byte) Integer.parseInt(this.addressEdit.getText().toString(), 16);
                            byte[] pwdBytes = HexUtil.hexToBytes(this.passwordEdit.getText().toString());
                            this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_writePwd),
                                    this.passwordEdit.getText().toString())).append("\r\n");
                            this.messageHandler.sendEmptyMessage(3);
                            // Three writes follow in a fixed order: the password to address 43,
                            // the protection bytes to 42, then the value with the typed address to
                            // 41. Each later write runs only if the one before succeeded, so a
                            // failure part-way leaves the earlier addresses as already written.
                            if (command.writeSectorSync((byte) 43, pwdBytes)) {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writePwdSuccess)).append("\r\n");
                                // The label is chosen from the first protection byte: 0 logs the
                                // write-protection text and anything else logs the read/write
                                // text. When no radio button is checked, getProtectionBytes also
                                // gives 0 there, so that case is logged as write protection.
                                this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_writePro),
                                        getProtectionBytes()[0] == 0 ? AppConfig.getString(R.string.radio_hf_ntag213tag_writeprotection)
                                                : AppConfig.getString(R.string.radio_hf_ntag213tag_rwprotection))).append("\r\n");
                                this.messageHandler.sendEmptyMessage(3);
                                if (command.writeSectorSync((byte) 42, getProtectionBytes())) {
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeProSuccess)).append("\r\n");
                                    this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_writeAddr),
                                            String.format("%02X", authAddr))).append("\r\n");
                                    this.messageHandler.sendEmptyMessage(3);
                                    // The last byte is the address parsed above. For example "10"
                                    // writes {4, 0, 0, 0x10}.
                                    if (command.writeSectorSync((byte) 41, new byte[]{4, 0, 0, authAddr})) {
                                        this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeAddrSuccess)).append("\r\n");
                                        this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_encryptSuccess));
                                    } else {
                                        this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeAddrFail)).append("\r\n");
                                        this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_encryptFail));
                                    }
                                    this.logBuffer.append("\r\n");
                                } else {
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeProFail)).append("\r\n");
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_encryptFail)).append("\r\n");
                                }
                            } else {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writePwdFail)).append("\r\n");
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_encryptFail)).append("\r\n");
                            }
                            break;
                        case 4:
                            // Needs all three fields, which runOperation has checked for this
                            // code: an address, four data bytes and a four-byte password.
                            byte protectedAddr = (byte) Integer.parseInt(this.addressEdit.getText().toString(), 16);
                            byte[] dataBytes = HexUtil.hexToBytes(this.dataEdit.getText().toString());
                            byte[] verifyPwdBytes = HexUtil.hexToBytes(this.passwordEdit.getText().toString());
                            this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_verify),
                                    this.passwordEdit.getText().toString())).append("\r\n");
                            this.messageHandler.sendEmptyMessage(3);
                            // The verify step gates the rest: if sendValueSync returns false,
                            // nothing is read or written and only the failure line is logged.
                            if (command.sendValueSync(verifyPwdBytes)) {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_verifySuccess)).append("\r\n");
                                this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_readBlockData),
                                        String.format("%02X", protectedAddr))).append("\r\n");
                                this.messageHandler.sendEmptyMessage(3);
                                // Reading before and after the write puts both values in the log,
                                // so the change can be seen.
                                byte[] beforeData = command.readRange(protectedAddr, protectedAddr);
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_return))
                                        .append(HexUtil.bytesToHex(beforeData)).append("\r\n");
                                // The data is logged as typed in the field instead of being
                                // re-encoded from dataBytes, so its letter case matches the input.
                                this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_writeData),
                                        String.format("%02X", protectedAddr), this.dataEdit.getText().toString()))
                                        .append("\r\n");
                                this.messageHandler.sendEmptyMessage(3);
                                if (command.writeSectorSync(protectedAddr, dataBytes)) {
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeDataSuccess)).append("\r\n");
                                    this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_readBlockData),
                                            String.format("%02X", protectedAddr))).append("\r\n");
                                    this.messageHandler.sendEmptyMessage(3);
                                    byte[] afterData = command.readRange(protectedAddr, protectedAddr);
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_return))
                                            .append(HexUtil.bytesToHex(afterData)).append("\r\n");
                                } else {
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeDataFail)).append("\r\n");
                                }
                            } else {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_verifyFail)).append("\r\n");
                            }
                            break;
                        case 5:
                            // Only the old password is sent, as a verify step; the new one is
                            // written to address 43 only after that verify succeeds.
                            byte[] oldPwdBytes = HexUtil.hexToBytes(this.passwordEdit.getText().toString());
                            byte[] newPwdBytes = HexUtil.hexToBytes(this.newPasswordEdit.getText().toString());
                            this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_verify),
                                    this.passwordEdit.getText().toString())).append("\r\n");
                            this.messageHandler.sendEmptyMessage(3);
                            if (command.sendValueSync(oldPwdBytes)) {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_verifySuccess)).append("\r\n");
                                this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_writeNewPwd),
                                        this.newPasswordEdit.getText().toString())).append("\r\n");
                                this.messageHandler.sendEmptyMessage(3);
                                // Uses the same address 43 as the initial password write in
                                // operation 3.
                                if (command.writeSectorSync((byte) 43, newPwdBytes)) {
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeNewPwdSuccess));
                                } else {
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeNewPwdFail));
                                }

                                this.logBuffer.append("\r\n");
                            } else {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_verifyFail)).append("\r\n");
                            }
                            break;
                        case 6:
                            // Changes only the protection bytes at address 42, and only after the
                            // current password verifies. The radio group supplies the new value
                            // through getProtectionBytes.
                            byte[] oldPwd = HexUtil.hexToBytes(this.passwordEdit.getText().toString());
                            this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_verify),
                                    this.passwordEdit.getText().toString())).append("\r\n");
                            this.messageHandler.sendEmptyMessage(3);
                            if (command.sendValueSync(oldPwd)) {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_verifySuccess)).append("\r\n");
                                this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_writeNewPro),
                                        this.getProtectionBytes()[0] == 0 ? AppConfig.getString(R.string.radio_hf_ntag213tag_writeprotection)
                                                : AppConfig.getString(R.string.radio_hf_ntag213tag_rwprotection))).append("\r\n");
                                this.messageHandler.sendEmptyMessage(3);
                                // getProtectionBytes is read again here rather than reused from
                                // the log line, but it returns the same value unless the radio
                                // selection changes in between.
                                if (command.writeSectorSync((byte) 42, this.getProtectionBytes())) {
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeNewProSuccess));
                                } else {
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeNewProFail));
                                }

                                this.logBuffer.append("\r\n");
                            } else {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_verifyFail)).append("\r\n");
                            }
                            break;
                        case 7:
                            // Writes the same four-byte pattern as the last step of operation 3,
                            // but only after the current password verifies; the typed address
                            // replaces the last byte.
                            byte newAuthAddr = (byte) Integer.parseInt(this.addressEdit.getText().toString(), 16);
                            byte[] pwd = HexUtil.hexToBytes(this.passwordEdit.getText().toString());
                            this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_verify),
                                    this.passwordEdit.getText().toString())).append("\r\n");
                            this.messageHandler.sendEmptyMessage(3);
                            if (command.sendValueSync(pwd)) {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_verifySuccess)).append("\r\n");
                                this.logBuffer.append(String.format(AppConfig.getString(R.string.text_ble_213_writeNewAddr),
                                        String.format("%02X", newAuthAddr))).append("\r\n");
                                this.messageHandler.sendEmptyMessage(3);
                                if (command.writeSectorSync((byte) 41, new byte[]{4, 0, 0, newAuthAddr})) {
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeNewAddrSuccess));
                                } else {
                                    this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_writeNewAddrFail));
                                }

                                this.logBuffer.append("\r\n");
                            } else {
                                this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_verifyFail)).append("\r\n");
                            }
                            break;
                        case 8:
                            // No field is checked for this code in runOperation, so it runs on any
                            // tag that passes verifyTag.
                            this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_readSig)).append("\r\n");
                            this.messageHandler.sendEmptyMessage(3);
                            // The raw reply is logged as hex without a length check.
                            byte[] signature = command.sendRaw(new byte[]{0x3C, 0x00});
                            this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_return) + HexUtil.bytesToHex(signature))
                                    .append("\r\n");
                            break;
                        default:
                            // An unknown code returns true without posting message 3, so the view
                            // keeps the cleared log and only the UID is updated.
                            return true;
                    }
                } catch (CommandException exception) {
                    this.logBuffer.append(exception.getMessage()).append("\r\n");
                    this.messageHandler.sendEmptyMessage(4);
                    return false;
                }

                // Shows the complete log once the chosen case has finished.
                this.messageHandler.sendEmptyMessage(3);
                return true;
            }
        }

        // Reached when the card type is not 6 or getCard gives null. Message 0 replaces the log
        // with the not-an-NTAG213 text and clears the UID.
        this.messageHandler.sendEmptyMessage(0);
        return false;
    }

    // Reads the tag's version bytes and compares them with the expected ones.
    private boolean verifyTag(ReadRangeCommand command) {
        // The check runs only when the first payload byte is 4; any other value returns false
        // without sending anything. A reply that is not exactly eight bytes is turned into a
        // CommandException, which is caught below, so that case also returns false.
        if (command.payload[0] == 4) {
            try {
                byte[] version = command.sendRaw(new byte[]{96});
                if (version.length != 8) {
                    throw new CommandException("The Card doesn't recognize");
                }

                // Bytes 3–4 and 6–7 of the reply are joined into four bytes. For example, a reply
                // whose bytes 3 and 4 are 02 01 and whose bytes 6 and 7 are 0F 03 gives {02, 01,
                // 0F, 03} and passes. A change in any other byte does not affect the result.
                byte[] buffer = new byte[4];
                System.arraycopy(version, 3, buffer, 0, 2);
                System.arraycopy(version, 6, buffer, 2, 2);
                if (Arrays.equals(buffer, new byte[]{0x02, 0x01, 0x0F, 0x03})) {
                    return true;
                }
            } catch (CommandException exception) {
                exception.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Validates the fields each operation reads before any radio traffic. On failure the check has
     * already shown a toast, and the method returns without searching. Operation 8 and unknown
     * codes skip validation.
     */
    private void runOperation(final int operation) {
        switch (operation) {
            case 1:
                if (!this.checkAddress()) {
                    return;
                }
                break;
            case 2:
                if (!this.checkAddress()) {
                    return;
                }
                if (!this.checkData()) {
                    return;
                }
                break;
            case 3:
                if (!this.checkAddress()) {
                    return;
                }
                if (!this.checkPassword()) {
                    return;
                }
                break;
            case 4:
                if (!this.checkAddress()) {
                    return;
                }
                if (!this.checkData()) {
                    return;
                }
                if (!this.checkPassword()) {
                    return;
                }
                break;
            case 5:
                if (!this.checkPassword()) {
                    return;
                }
                if (!this.checkNewPassword()) {
                    return;
                }
                break;
            case 6:
                if (!this.checkPassword()) {
                    return;
                }
                break;
            case 7:
                if (!this.checkAddress()) {
                    return;
                }
                if (!this.checkPassword()) {
                    return;
                }
                break;
            default:
                break;
        }

        // The search is asynchronous. The tag work is started from the callback on a new thread,
        // so the blocking sync commands in executeOperation never run on the callback's thread.
        this.device.requestSearchCard(this.searchMode, new DeviceManager.OnSearchCardListener() {
            @Override
            public void onSearchCard(boolean isOk, int cardType, byte[] uid, byte[] ats) {
                // A failed search or a card type of 0 posts message 1, which shows the no-tag text
                // and clears the UID.
                if (isOk && cardType != 0) {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The order matters: the session is opened, the operation runs,
                                // and the session is closed before the beep reports the boolean
                                // result. Other exceptions are only logged under this class's tag.
                                Ntag213TagActivity.this.device.beginCardSession();
                                boolean success = Ntag213TagActivity.this.executeOperation(operation, cardType);
                                Ntag213TagActivity.this.device.endCardSession();
                                BleMainActivity.beep(success);
                            } catch (Exception exception) {
                                Logger.logError("Ntag213TagActivity", "run: " + exception.getMessage());
                            }

                        }
                    })).start();
                    return;
                }
                Ntag213TagActivity.this.messageHandler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Maps the radio selection to four bytes: read/write protection gives {0x80, 0, 0, 0}, write
     * protection gives all zeros, and no checked button keeps the zero-filled new array. So only
     * the read/write choice makes the first byte non-zero.
     */
    private byte[] getProtectionBytes() {
        byte[] protection = new byte[4];
        int checkedId = this.protectionGroup.getCheckedRadioButtonId();
        if (checkedId != R.id.readwriteProtect) {
            if (checkedId == R.id.writeProtect) {
                protection = new byte[]{0, 0, 0, 0};
            }
        } else {
            protection = new byte[]{(byte) 0x80, 0, 0, 0};
        }

        return protection;
    }

    /**
     * Every button uses this activity as its listener, so all clicks go to onClick. Write
     * protection is checked at start, so getProtectionBytes returns zeros until the user changes
     * the selection.
     */
    private void initViews() {
        this.setPageTitle(AppConfig.getString(R.string.title_ble_ntag213Tag));
        this.uidText = (TextView) this.findViewById(R.id.text_uid);
        this.uidText.setText("");
        this.readDataButton = (Button) this.findViewById(R.id.btn_readData);
        this.readDataButton.setOnClickListener(this);
        this.writeDataButton = (Button) this.findViewById(R.id.btn_writeData);
        this.writeDataButton.setOnClickListener(this);
        this.writePwdButton = (Button) this.findViewById(R.id.btn_writePwd);
        this.writePwdButton.setOnClickListener(this);
        this.pwdVerifyButton = (Button) this.findViewById(R.id.btn_pwdVerify);
        this.pwdVerifyButton.setOnClickListener(this);
        this.changePasswordButton = (Button) this.findViewById(R.id.btn_changePassword);
        this.changePasswordButton.setOnClickListener(this);
        this.changeEncryptionButton = (Button) this.findViewById(R.id.btn_changeEncryption);
        this.changeEncryptionButton.setOnClickListener(this);
        this.changeAddressButton = (Button) this.findViewById(R.id.btn_changeAddress);
        this.changeAddressButton.setOnClickListener(this);
        this.readSigButton = (Button) this.findViewById(R.id.btn_readSig);
        this.readSigButton.setOnClickListener(this);
        this.helpButton = (Button) this.findViewById(R.id.btn_help);
        this.helpButton.setOnClickListener(this);
        this.protectionGroup = (RadioGroup) this.findViewById(R.id.radios);
        this.protectionGroup.check(R.id.writeProtect);
        this.addressEdit = (EditText) this.findViewById(R.id.edit_address);
        this.dataEdit = (EditText) this.findViewById(R.id.edit_data);
        this.passwordEdit = (EditText) this.findViewById(R.id.edit_password);
        this.newPasswordEdit = (EditText) this.findViewById(R.id.edit_newPassword);
        this.messageEdit = (EditText) this.findViewById(R.id.edit_msg);
    }

    private void showHelp() {
        // The six help strings are shown as a list. setItems gets a null listener, so tapping an
        // item does nothing beyond the dialog's default handling.
        String[] stringArray = new String[]{AppConfig.getString(R.string.help_ntag213_first), AppConfig.getString(R.string.help_ntag213_second), AppConfig.getString(R.string.help_ntag213_third), AppConfig.getString(R.string.help_ntag213_fourth), AppConfig.getString(R.string.help_ntag213_fifth), AppConfig.getString(R.string.help_ntag213_sixth)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.alert_title_help));
        builder.setItems(stringArray, null);
        // The empty listener only lets the button close the dialog.
        builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });
        builder.show();
    }

    private boolean checkAddress() {
        // Allows one or two hex digits in either case, so the later parse with radix 16 always
        // fits in 0 to 255. An empty field fails.
        if (!this.addressEdit.getText().toString().matches("[0-9a-fA-F]{1,2}")) {
            Toast.makeText(this, AppConfig.getString(R.string.toast_ble_addressError), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private boolean checkData() {
        // Requires exactly eight hex digits, which is four bytes. Shorter, longer or spaced input
        // is rejected with a toast.
        if (!this.dataEdit.getText().toString().matches("[0-9a-fA-F]{8}")) {
            Toast.makeText(this, AppConfig.getString(R.string.toast_ble_dataError), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private boolean checkNewPassword() {
        // Same eight-digit rule as the current password, so a new password is also four bytes.
        if (!this.newPasswordEdit.getText().toString().matches("[0-9a-fA-F]{8}")) {
            Toast.makeText(this, AppConfig.getString(R.string.toast_ble_newPwdError), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private boolean checkPassword() {
        // Used by every operation that sends or writes a password (3 to 7). It requires exactly
        // eight hex digits.
        if (!this.passwordEdit.getText().toString().matches("[0-9a-fA-F]{8}")) {
            Toast.makeText(this, AppConfig.getString(R.string.toast_ble_pwdError), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Starts the activity from any Context.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, Ntag213TagActivity.class));
    }

    @Override
    protected void onCardReceived(int cardType) {
        super.onCardReceived(cardType);
        Logger.logInfo("Ntag213TagActivity", "onReceiveCard: " + cardType);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int operation;
        // Maps each button to an operation code used by runOperation and executeOperation. Help
        // opens the dialog without touching the reader, and unknown ids are ignored.
        switch (v.getId()) {
            case R.id.btn_changeAddress:
                operation = 7;
                break;
            case R.id.btn_changeEncryption:
                operation = 6;
                break;
            case R.id.btn_changePassword:
                operation = 5;
                break;
            case R.id.btn_help:
                this.showHelp();
                return;
            case R.id.btn_pwdVerify:
                operation = 4;
                break;
            case R.id.btn_readData:
                operation = 1;
                break;
            case R.id.btn_readSig:
                operation = 8;
                break;
            case R.id.btn_writeData:
                operation = 2;
                break;
            case R.id.btn_writePwd:
                operation = 3;
                break;
            default:
                return;
        }

        this.runOperation(operation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ntag213tag);
        // Takes the reader already held by BleMainActivity; every later call here assumes it is
        // not null.
        this.device = BleMainActivity.reader;
        this.initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the reader's card listener when the activity leaves the foreground.
        this.device.cardListener = null;
    }

    /**
     * Message codes: 0 shows the not-an-NTAG213 text, 1 shows the no-tag text, and both clear the
     * UID; 2 shows cardUid; 3 and 4 copy the current log into the message box. Other codes are
     * ignored.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Both 0 and 1 replace the whole log, so anything a previous run left in the
                    // buffer is dropped.
                    Ntag213TagActivity.this.logBuffer.delete(0, Ntag213TagActivity.this.logBuffer.length());
                    Ntag213TagActivity.this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_non213));
                    Ntag213TagActivity.this.messageEdit.setText(Ntag213TagActivity.this.logBuffer.toString());
                    Ntag213TagActivity.this.uidText.setText("");
                    break;
                case 1:
                    Ntag213TagActivity.this.logBuffer.delete(0, Ntag213TagActivity.this.logBuffer.length());
                    Ntag213TagActivity.this.logBuffer.append(AppConfig.getString(R.string.text_ble_213_notag));
                    Ntag213TagActivity.this.messageEdit.setText(Ntag213TagActivity.this.logBuffer.toString());
                    Ntag213TagActivity.this.uidText.setText("");
                    break;
                case 2:
                    Ntag213TagActivity.this.uidText.setText(Ntag213TagActivity.this.cardUid);
                    break;
                case 3:
                case 4:
                    // The log is copied as a whole each time, so repeated posts during one run
                    // show it growing step by step.
                    Ntag213TagActivity.this.messageEdit.setText(Ntag213TagActivity.this.logBuffer.toString());
                    break;
                default:
                    break;
            }

        }
    }
}
