/*
 * Reads and writes text on a tag's EPC or USER memory bank. Text is stored as four hex digits per
 * character and decoded back the same way. Each button press validates the fields, then builds a
 * fresh task that stores password, bank, hex offset and either a length or the data. The task runs
 * an inventory, takes the EPC of the first record, selects it, and only then reads or writes. Both
 * buttons stay disabled for the whole chain and are re-enabled on each path that ends it.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.comm.Session;
import app.bluetooth.protocol.Reading;
import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.xiaojingling.easyuhf.R;

import java.util.List;

public class BUEncodeTextActivity extends BUBaseActivity {
  /**
   * Shows the EPC of the tag found by the latest read or write inventory.
   */
  private TextView epcText;
  private RadioGroup radioGroup;
  private EditText passwordEdit;
  private EditText offsetEdit;
  private EditText lengthEdit;
  private EditText dataEdit;
  /**
   * Shows the outcome of each operation, including nonzero result codes.
   */
  private TextView sendResultText;
  /**
   * Shows the text length in characters, for both read and write.
   */
  private TextView sendLengthText;
  private TextView readContentText;
  private Button readButton;
  private Button writeButton;

  public static void start(Context context) {
      Intent intent = new Intent(context, BUEncodeTextActivity.class);
      context.startActivity(intent);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_encode_text);
      initViews();
  }
  
  public void openHelp(View view) {
    String[] helpMsg = {
        AppConfig.getString(R.string.help_encodeText_first),
        AppConfig.getString(R.string.help_encodeText_second),
        AppConfig.getString(R.string.help_encodeText_third),
        AppConfig.getString(R.string.help_encodeText_forth),
        AppConfig.getString(R.string.help_encodeText_fifth)
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(AppConfig.getString(R.string.alert_title_help));
    // Help lines are listed with no item listener, so tapping one does nothing; the positive
    // button only closes the dialog.
    builder.setItems(helpMsg, null);
    builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.show();
 }
  
  /**
   * False swaps in the busy label and disables both buttons, so a write cannot start while a read
   * chain runs; true restores the label and buttons.
   */
  private void updateReadButton(boolean enable) {
      readButton.setText(AppConfig.getString(enable ? R.string.btn_uhf_encodeText_read : R.string.btn_uhf_readtag_reading));
      readButton.setEnabled(enable);
      writeButton.setEnabled(enable);
  }
  
  /**
   * Same as updateReadButton but for the write label; it also locks the read button during a
   * write.
   */
  private void updateWriteButton(boolean enable) {
      writeButton.setText(AppConfig.getString(enable ? R.string.btn_uhf_encodeText_write : R.string.btn_uhf_writetag_writing));
      writeButton.setEnabled(enable);
      readButton.setEnabled(enable);
  }
  
  @Override
  protected void enableControls() {
    super.enableControls();
    readButton.setEnabled(true);
    writeButton.setEnabled(true);
  }

  @Override
  protected void disableControls() {
    super.disableControls();
    readButton.setEnabled(false);
    writeButton.setEnabled(false);
  }
  
  public void readText(View view) {
      
      if(validateReadInput()) {
          // Old results are cleared before the new chain so a failure is not shown next to stale
          // text.
          readContentText.setText("");
          sendResultText.setText("");
          
          ReadTextTask readTextTask = new ReadTextTask();
          readTextTask.setPassword(passwordEdit.getText().toString());
          readTextTask.setOffset(offsetEdit.getText().toString());
          readTextTask.setBank(getBank());
          readTextTask.setLength(lengthEdit.getText().toString());
          readTextTask.execute();
      }
  }
  
  /**
   * A new instance per press, so EPC and parameters never carry over between runs.
   */
  class ReadTextTask {
      
      byte[] epc;
      byte[] password;
      short offset;
      byte bank;
      short length;
      
      public void setBank(byte bank) {
          this.bank = bank;
      }
      
      // the access password is left-padded with zeros to eight hex digits
      public void setPassword(String text) {
          // Example: "1A2B" gets the prefix "0000" and becomes "00001A2B", i.e. four bytes.
          this.password = HexUtils.parseHexUnchecked("00000000".substring(0, 8 - text.length()) + text);
      }

      public void setOffset(String text) {
          // The offset is hex, so "10" means 16. At most four digits pass validation, and values
          // above 7FFF are narrowed to the short the reader sends as an unsigned word address.
          this.offset = (short)Integer.parseInt(text, 16);
      }
      
      public void setLength(String text) {
          // Parsed as decimal; the cast keeps only the low 16 bits, so 65537 becomes 1.
          this.length = (short)Integer.parseInt(text);
      }

      
      public void execute() {
          updateReadButton(false);
          // Each step starts from the previous callback. First comes the EPC of the first record,
          // then select for that EPC. Only if that returns 0 does the bank read run with
          // the stored password, bank, offset and length.
          reader.inventory(new Session.InventoryListener() {

              @Override
              public void onRecords(int number, List<Reading> records) {
                  // The result code of the inventory; 0 means records were returned, anything else
                  // is shown as a failure.
                  switch (number) {

                      case 0: {
                          // An empty record list shows the no-tag message and falls through to
                          // re-enable the buttons.
                          if (records.size() > 0) {
                              Reading record = records.get(0);
                              // Stored in the task because both the select and the read callbacks
                              // need it.
                              epc = record.getData();
                              epcText.setText(HexUtils.toHexGrouped(epc));
                              
                              reader.select(new Session.SelectListener() {
                                  @Override
                                  public void onSelect(int number) {
                                      switch (number) {

                                      case 0:
                                          reader.read(new Session.ReadListener() {

                                              @Override
                                              public void onBlock(int number, byte[] data) {
                                                  if (number == 0) {
                                                      // The bytes are turned into hex and decoded four
                                                      // digits per character. For example, 8 bytes show as
                                                      // 4 characters, with a length of 4 and a received
                                                      // size of 8.
                                                      readContentText.setText(String.format(AppConfig.getString(R.string.text_uhf_encodeText_readContent), fromHex(HexUtils.toHex(data))));
                                                      sendLengthText.setText(String.format(AppConfig.getString(R.string.text_uhf_encodeText_dataLength), data.length/ 2));
                                                      sendResultText.setText(String.format(AppConfig.getString(R.string.text_uhf_hf_receiveLength), data.length));
                                                  } else {
                                                      // On a nonzero read code the content is cleared and
                                                      // the code is shown.
                                                      readContentText.setText("");
                                                      sendResultText.setText(String.format(AppConfig.getString(R.string.text_fail_readTag), number));
                                                  }
                                                  updateReadButton(true);
                                              }
                                          }, password,
                                                  epc,
                                                  bank,
                                                  offset,
                                              length);
                                          break;

                                      default:
                                          // A nonzero result ends the task here, so the button is
                                          // re-enabled in this branch. The return after
                                          // select skips the re-enable at the end.
                                          sendResultText.setText(String.format(AppConfig.getString(R.string.text_fail_readTag), number));
                                          updateReadButton(true);
                                          break;
                                      }
                                  }
                              }, epc);
                              // the button is re-enabled when the tag access finishes
                              return;
                          } else {
                              sendResultText.setText(AppConfig.getString(R.string.toast_error_notag));
                          }
                          break;
                      }

                      default: {
                          readContentText.setText("");
                          sendResultText.setText(String.format(AppConfig.getString(R.string.text_fail_readEPC), number));
                          break;
                      }
                  }
                  // Reached only when no tag was found or the inventory failed, because the
                  // found-tag path returns after starting select.
                  updateReadButton(true);
              }
          });
      }
  }
  
  public void writeText(View view) {
      
      if(validateWriteInput()) {
          // Unlike readText, the read content is left as it was.
          sendResultText.setText("");
          
          WriteTextTask writeTextTask = new WriteTextTask();
          writeTextTask.setPassword(passwordEdit.getText().toString());
          writeTextTask.setOffset(offsetEdit.getText().toString());
          writeTextTask.setBank(getBank());
          // Example: "Hi" is 0x48 and 0x69, giving "00480069".
          writeTextTask.setData(toHex(dataEdit.getText().toString()));
          // The length shown is the character count, set before the write starts.
          sendLengthText.setText(String.format(AppConfig.getString(R.string.text_uhf_encodeText_dataLength), dataEdit.getText().toString().length()));
          writeTextTask.execute();
      }
  }
  
  class WriteTextTask {
      
      byte[] epc;
      byte[] password;
      short offset;
      byte bank;
      /**
       * Always a whole number of 2-byte units, because toHex emits four hex digits per character.
       */
      byte data[];
      
      public void setBank(byte bank) {
          this.bank = bank;
      }
      
      // the access password is left-padded with zeros to eight hex digits
      public void setPassword(String text) {
          this.password = HexUtils.parseHexUnchecked("00000000".substring(0, 8 - text.length()) + text);
      }

      public void setOffset(String text) {
          this.offset = (short)Integer.parseInt(text, 16);
      }
      
      public void setData(String text) {
          // The input is toHex output, so 4n hex digits give 2n bytes.
          this.data = HexUtils.parseHex(text);
      }

      
      public void execute() {
          updateWriteButton(false);
          reader.inventory(new Session.InventoryListener() {

              @Override
              public void onRecords(int number, List<Reading> records) {
                  switch (number) {

                      case 0: {
                          if (records.size() > 0) {
                              Reading record = records.get(0);
                              epc = record.getData();
                              epcText.setText(HexUtils.toHexGrouped(epc));
                              
                              reader.select(new Session.SelectListener() {
                                  @Override
                                  public void onSelect(int number) {
                                      switch (number) {

                                      case 0:
                                          // The write runs only when select for this EPC
                                          // returned 0. Its result arrives in onWrite.
                                          reader.write(new Session.WriteListener() {

                                              @Override
                                              public void onWrite(int number) {
                                                  if (number == 0) {
                                                      sendResultText.setText(AppConfig.getString(R.string.text_success_write));
                                                  } else {
                                                      sendResultText.setText(String.format(AppConfig.getString(R.string.text_fail_write), number));
                                                  }
                                                  updateWriteButton(true);
                                              }
                                          }, password,
                                                  epc,
                                                  bank,
                                                  offset,
                                                  (short)(data.length / 2),
                                                  data);
                                          break;

                                      default:
                                          // A select failure is reported with the same
                                          // write-failure text and code.
                                          sendResultText.setText(String.format(AppConfig.getString(R.string.text_fail_write), number));
                                          updateWriteButton(true);
                                          break;
                                      }
                                  }
                              }, epc);
                              // the button is re-enabled when the tag access finishes
                              return;
                          } else {
                              sendResultText.setText(AppConfig.getString(R.string.toast_error_notag));
                          }
                          break;
                      }

                      default: {
                          sendResultText.setText(String.format(AppConfig.getString(R.string.text_fail_readEPC), number));
                          break;
                      }
                  }
                  // Reached only after an inventory failure or when no tag was found; a found tag
                  // returns before this.
                  updateWriteButton(true);
              }
          });
      }
  }
  
  // each character becomes four hex digits
  private String toHex(String arg) {
      StringBuilder hexSb = new StringBuilder();
      for(int index = 0; index < arg.length(); index++){
          // A Java char is at most FFFF, so the hex string has one to four digits and the padding
          // length is never negative.
          String dataStr = Integer.toHexString(arg.charAt(index));
          // Example: 'A' is 0x41, which gives "41" and is padded to "0041".
          hexSb.append(String.format("%s", "0000".substring(0, 4 - dataStr.length()) + dataStr));
      }
      return hexSb.toString();
  }
  
  // every four hex digits become one character; control characters are shown as '?'
  private String fromHex(String arg) {
      StringBuilder hexSb = new StringBuilder();
      for(int index = 0; index < arg.length();) {
          // The end argument also assigns the index, so each pass consumes four digits: "00480069"
          // yields 0x48 'H' then 0x69 'i'.
          int dataInt = Integer.parseInt(arg.substring(index, index = index + 4), 16);
          hexSb.append((char)dataInt);
      }
      // Covers every Unicode "Other" character, e.g. a "0000" word decodes to U+0000 and is shown
      // as '?'.
      return hexSb.toString().replaceAll("\\p{C}", "?");
  }
  
  // memory bank: 1 = EPC, 3 = USER
  private byte getBank() {
      // The default of 1 applies when no radio button is checked; initViews checks USER, so 3 is
      // used until the user changes it.
      byte bank = 1;
      switch (radioGroup.getCheckedRadioButtonId()) {
          case R.id.radio_EPC: {
              bank = 1;
              break;
          }

          case R.id.radio_USER: {
              bank = 3;
              break;
          }

          default:
              break;
      }
      
      return bank;
  }
  
  private void initViews() {
      setActionBarTitle(AppConfig.getString(R.string.title_encodeText));
      findViewById(R.id.topLine).setVisibility(View.VISIBLE);
      
      epcText = (TextView) findViewById(R.id.text_epc);
      
      radioGroup = (RadioGroup) findViewById(R.id.radio_group);
      // USER is preselected, so the bank starts as 3.
      radioGroup.check(R.id.radio_USER);
      
      passwordEdit = (EditText) findViewById(R.id.edit_password);
      offsetEdit = (EditText) findViewById(R.id.edit_offset);
      lengthEdit = (EditText) findViewById(R.id.edit_length);
      lengthEdit.setText("");
      dataEdit = (EditText) findViewById(R.id.text_data);
      
      sendResultText = (TextView) findViewById(R.id.text_sendResult);
      sendResultText.setText("");
      
      sendLengthText = (TextView) findViewById(R.id.text_sendLength);
      sendLengthText.setText("");
      
      readContentText = (TextView) findViewById(R.id.text_readContent);
      readContentText.setText("");
      
      readButton = (Button) findViewById(R.id.btn_readTag);
      writeButton = (Button) findViewById(R.id.btn_writeTag);
  }
  
  /**
   * Checks run in order and only the first failing field gets a toast. The offset must be 1 to 4
   * hex digits and the length 1 to 9 decimal digits.
   */
  private boolean validateReadInput() {
      if(!isHex(passwordEdit.getText().toString())) {
          showToast(AppConfig.getString(R.string.toast_error_accPwd));
          return false;
      } else if(!offsetEdit.getText().toString().matches("[0-9a-fA-F]{1,4}")) {
          showToast(AppConfig.getString(R.string.toast_error_offset));
          return false;
      } else if(!lengthEdit.getText().toString().matches("[0-9]{1,9}")) {
          showToast(AppConfig.getString(R.string.toast_error_length));
          return false;
      }
      return true;
  }
  
  /**
   * Checks password and offset like the read check, then requires non-empty text; the text itself
   * is not restricted.
   */
  private boolean validateWriteInput() {
      if(!isHex(passwordEdit.getText().toString())) {
          showToast(AppConfig.getString(R.string.toast_error_accPwd));
          return false;
      } else if(!offsetEdit.getText().toString().matches("[0-9a-fA-F]{1,4}")) {
          showToast(AppConfig.getString(R.string.toast_error_offset));
          return false;
      } else if(dataEdit.getText().toString().length() == 0) {
          showToast(AppConfig.getString(R.string.toast_error_textNull));
          return false;
      }
      return true;
  }
  
  private boolean isHex(String text) {
      // Needs at least one hex digit, so an empty field fails.
      return text.matches("[0-9a-fA-F]+");
  }
}
