/*
 * Shows the cards a BLE reader finds, one row per distinct serial, and lets the user start and
 * stop the reader's automatic card search. The identify button calls startIdentify or
 * stopIdentify, which post a result code to IdentifyHandler; the handler updates the button text
 * or shows a toast, then re-enables the buttons. Each card arrival in onCardReceived stops the
 * search, builds a DeviceInfo row through recordCard, and autoSearchCard restarts searching after
 * a one-second pause if searching is still wanted. cardList and uidKeys are kept index-aligned,
 * and onCreateView must run first because it sets the activity, views and lookup tables the other
 * methods use.
 */
package app.ble.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import app.ui.tags.CardListAdapter;
import app.util.AppConfig;
import app.util.Logger;

import com.talnolix.bh04.datastruct.DeviceInfo;
import com.talnolix.bh04.datastruct.HFChipManuBean;
import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.evdazo.bleNfc.command.AuthCommand;
import com.evdazo.bleNfc.command.BlockCommand;
import com.evdazo.bleNfc.command.Command;
import com.evdazo.bleNfc.command.ConfigCommand;
import com.evdazo.bleNfc.command.ControlCommand;
import com.evdazo.bleNfc.command.QueryCommand;
import com.evdazo.bleNfc.command.ReadRangeCommand;
import com.evdazo.bleNfc.error.CommandException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class BleIdentifyFragment extends BleBaseFragment {

    private BleMainActivity bleActivity;
    private View rootView;
    private Button identifyButton;
    private Button clearButton;
    private View bottomLine;
    private RecyclerView uidList;
    private LinearLayoutManager layoutManager;
    private CardListAdapter adapter;
    /**
     * Saved in onPause and applied in onResume; it starts as GONE, so the clear button stays
     * hidden until a search has started or cards have been recorded.
     */
    private int clearButtonVisibility = View.GONE;

    /**
     * Row currently highlighted; recordCard refreshes this row before moving it so the old row
     * loses its highlight.
     */
    private int selectedIndex = 0;
    /**
     * Serial of the most recent card, reapplied as the adapter's selection in onResume.
     */
    private String lastUid = "";

    /**
     * Rows shown in the list; index i here always belongs to the serial at index i of uidKeys, and
     * both are only appended, replaced or cleared together.
     */
    private List<DeviceInfo> cardList = new ArrayList<>();
    private List<String> uidKeys = new ArrayList<>();

    /**
     * Four-byte version signatures keyed by label; getUltralightType searches this map or
     * otherTypes depending on byte 2 of the card's reply.
     */
    private Map<String, byte[]> ntagTypes = new HashMap<>();
    private Map<String, byte[]> otherTypes = new HashMap<>();

    /**
     * Receives result codes 1 to 4 from startIdentify and stopIdentify and turns them into UI
     * changes.
     */
    private IdentifyHandler handler = new IdentifyHandler();

    /**
     * Called once from onCreateView; calling it again only re-puts the same keys.
     */
    private void initCardTypes() {
        fillCardTypeMaps();
    }

    /**
     * Returns a label only for manufacturer code 2; uid byte 5 selects the branch, and for values
     * 38 and 39 the card itself is queried before a name is chosen. Other codes, other byte values
     * and failed queries fall through to the default result.
     */
    private String getIso15693Type(BlockCommand blockCommand, byte manufacturerCode) {
        String result = "";
        if (manufacturerCode == 2) {
            byte[] uid = blockCommand.payload;

            byte icReference = uid[5];
            switch (icReference) {
                case 32:
                    result = "";
                    break;
                case 72:
                    result = "";
                    break;
                case 35:
                    return "";
                case 36:
                    return "";
                case 37:
                    return "";
                case 38:
                    // query the card with 0x3B 0x14 followed by the first 8 payload bytes
                    byte[] command = new byte[10];
                    command[0] = 0x3b;
                    command[1] = 0x14;
                    System.arraycopy(uid, 0, command, 2, 8);
                    try {
                        byte[] returns = blockCommand.sendBlockSync(command);
                        // A reply is examined only when its first byte is zero; byte 11 then
                        // decides the name, so a value of 1 gives ST25DV16K and 7 gives ST25DV64K,
                        // and any other value falls through.
                        if (returns[0] == 0) {
                            if (returns[11] == 1) {
                                return "ST25DV16K";
                            } else if (returns[11] == 7) {
                                return "ST25DV64K";
                            }
                        }
                    } catch (CommandException e) {
                        // A failed query is only printed, and the method falls through to the
                        // default result.
                        e.printStackTrace();
                    }
                    break;
                // Sends the same query as the case above and reads the reply the same way.
                case 39:
                    byte[] command_ = new byte[10];
                    command_[0] = 0x3b;
                    command_[1] = 0x14;
                    System.arraycopy(uid, 0, command_, 2, 8);
                    try {
                        byte[] returns = blockCommand.sendBlockSync(command_);
                        if (returns[0] == 0) {
                            if (returns[11] == 1) {
                                return "ST25DV16K";
                            } else if (returns[11] == 7) {
                                return "ST25DV64K";
                            }
                        }
                    } catch (CommandException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

        }
        return result;
    }

    /**
     * Starts from "Ultralight" and refines it only for manufacturer code 4, by sending one raw
     * byte and comparing part of the reply with the signature tables. If nothing matches, the
     * generic label is kept.
     */
    private String getUltralightType(ReadRangeCommand rangeCommand, byte manufacturerCode) {
        String result = "Ultralight";

        if (manufacturerCode == 4) {
            try {
                byte[] version = rangeCommand.sendRaw(new byte[]{(byte) 0x60});
                // Only an eight-byte reply is used: bytes 3-4 and 6-7 form the signature. For
                // example, a reply with byte 2 = 4, bytes 3-4 = 02 01 and bytes 6-7 = 0F 03 builds
                // {02,01,0F,03} and matches NTAG213.
                if (version.length == 8) {
                    byte[] ver = new byte[4];
                    System.arraycopy(version, 3, ver, 0, 2);
                    System.arraycopy(version, 6, ver, 2, 2);
                    //UltraLight系列
                    if (version[2] == 4) {
                        // The first equal entry wins; entries holding an empty array can never
                        // equal the four-byte signature.
                        for (Map.Entry<String, byte[]> entry : ntagTypes.entrySet()) {
                            byte[] type = entry.getValue();
                            if (type != null && Arrays.equals(ver, type)) {
                                result = entry.getKey();
                                break;
                            }
                        }
                    } else if (version[2] == 3) {
                        for (Map.Entry<String, byte[]> entry : otherTypes.entrySet()) {
                            byte[] type = entry.getValue();
                            if (type != null && Arrays.equals(ver, type)) {
                                result = entry.getKey();
                                break;
                            }
                        }
                    }
                } else {

                    // Caught a few lines below, so a reply of any other length leaves the label at
                    // "Ultralight".
                    throw new CommandException("The Card doesn't recognize");
                }
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Repeated put calls with the same key replace the earlier array, so each map ends with one
     * entry per distinct key.
     */
    private void fillCardTypeMaps() {
        ntagTypes.put("NTAG210", new byte[]{0x01, 0x01, 0x0B, 0x03});
        ntagTypes.put("NTAG212", new byte[]{0x01, 0x01, 0x0E, 0x03});
        ntagTypes.put("NTAG213", new byte[]{0x02, 0x01, 0x0F, 0x03});
        ntagTypes.put("NTAG215", new byte[]{0x02, 0x01, 0x11, 0x03});
        ntagTypes.put("NTAG216", new byte[]{0x02, 0x01, 0x13, 0x03});

        ntagTypes.put("", new byte[]{});
        ntagTypes.put("", new byte[]{});
        ntagTypes.put("", new byte[]{});

        otherTypes.put("", new byte[]{});
        otherTypes.put("", new byte[]{});

    }




    /**
     * Runs on a background thread because it sleeps. It switches the RF field off, beeps, waits
     * one second, and restarts the search only if auto-searching is still on both before and after
     * the wait. A stopIdentify during the pause therefore prevents the restart.
     */
    private void autoSearchCard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    BleMainActivity.reader.closeRf();
                    BleMainActivity.beep(true);
                    Logger.logInfo("BleIdentifyFragment", "closeRf");


                    if (bleActivity.isAutoSearching()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Logger.logInfo("BleIdentifyFragment", "after 1000");
                        if (bleActivity.isAutoSearching()) {
                            bleActivity.startAutoSearchCard();
                            Logger.logInfo("BleIdentifyFragment", "startAutoSearchCard");
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including from closeRf, is only logged, and the search is not
                    // restarted.
                    Logger.logError("BleIdentifyFragment", "autoSearchCard error" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Looks up the manufacturer name through LitePal by its two-digit hex code. For example, a
     * byte of 4 gives "04" and (byte) 0xE0 gives "E0", because %02X formats a negative Byte as its
     * unsigned value. With no match it returns the default empty name.
     */
    private String getManufacturer(String code) {
        List<HFChipManuBean> result = DataSupport.select("manufacturer").where("code = ?", code).find(HFChipManuBean.class);
        return result != null && result.size() > 0 ? result.get(0).getManufacturer() : "";
    }

    /**
     * Connects the list to cardList through the adapter and wires both buttons. bottomLine is
     * looked up last, which is safe because the clear listener reads it only when clicked.
     */
    private void initViews() {
        uidList = rootView.findViewById(R.id.list_uid);
        layoutManager = new LinearLayoutManager(bleActivity);
        uidList.setLayoutManager(layoutManager);
        adapter = new CardListAdapter(cardList);
        uidList.setAdapter(adapter);

        identifyButton = rootView.findViewById(R.id.btn_identify_ble);
        identifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons stay disabled until IdentifyHandler processes the start or stop
                // result.
                setButtonsEnabled(false);
                if (!bleActivity.isAutoSearching()) {
                    startIdentify();
                } else {
                    stopIdentify();
                }
            }
        });

        clearButton = rootView.findViewById(R.id.btn_clear_ble);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists are cleared together to keep their indexes aligned; lastUid and
                // selectedIndex keep their old values.
                cardList.clear();
                uidKeys.clear();
                adapter.notifyDataSetChanged();
                bottomLine.setVisibility(View.GONE);
            }
        });

        bottomLine = rootView.findViewById(R.id.bottomLine);
    }

    /**
     * Builds a DeviceInfo for the card the reader holds, then either updates its existing row or
     * appends a new one and moves the highlight to it. The cardType code decides which command
     * class getCard's result is cast to and which labels and protocol are set.
     */
    private void recordCard(int cardType) {
        // Shows the bottom line when the first card of the list arrives.
        if (uidKeys.size() == 0) {
            bottomLine.setVisibility(View.VISIBLE);
        }

        DeviceInfo infoDao = new DeviceInfo();
        switch (cardType){
            case 1:
                Command command1 = BleMainActivity.reader.getCard();
                if (command1 != null){
                    infoDao.setSerial(command1.toHexString());
                    infoDao.setLabel("CPU");
                    infoDao.setProtocol("ISO14443-4");
                }
                break;
            case 2:
                ControlCommand command2 = (ControlCommand) BleMainActivity.reader.getCard();
                if (command2 != null) {
                    infoDao.setSerial(command2.toHexString());
                    infoDao.setProtocol("ISO14443B");
                }
                break;
            case 3:
                QueryCommand command3 = (QueryCommand) BleMainActivity.reader.getCard();
                if (command3 != null) {
                    infoDao.setSerial(command3.toHexString());
                    infoDao.setLabel("FeliCa");
                    infoDao.setProtocol("ISO18092");
                }
                break;
            case 4:
                AuthCommand command4 = (AuthCommand) BleMainActivity.reader.getCard();
                if (command4 != null) {
                    infoDao.setSerial(command4.toHexString());
                    infoDao.setLabel("Mifare One");
                    infoDao.setProtocol("ISO14443A");
                }
                break;
            case 5:
                BlockCommand command5 = (BlockCommand) BleMainActivity.reader.getCard();
                if (command5 != null){
                    // For this type the manufacturer byte is payload index 6; types 6 and 7 read
                    // index 0.
                    byte manufacturerCode = command5.payload[6];
                    infoDao.setSerial(command5.toHexString());
                    infoDao.setManufacturer(getManufacturer(String.format("%02X", manufacturerCode)));
                    infoDao.setLabel(getIso15693Type(command5, manufacturerCode));
                    infoDao.setProtocol("ISO15693");
                }
                break;
            case 6:
                ReadRangeCommand command6 = (ReadRangeCommand) BleMainActivity.reader.getCard();
                if (command6 != null) {
                    byte manufacturerCode = command6.payload[0];
                    infoDao.setSerial(command6.toHexString());
                    infoDao.setManufacturer(getManufacturer(String.format("%02X", manufacturerCode)));
                    infoDao.setLabel(getUltralightType(command6, manufacturerCode));
                    infoDao.setProtocol("ISO14443A");
                }
                break;
            case 7:
                ConfigCommand command7 = (ConfigCommand) BleMainActivity.reader.getCard();
                if (command7 != null) {

                    byte manufacturerCode = command7.payload[0];
                    infoDao.setManufacturer(getManufacturer(String.format("%02X", manufacturerCode)));
                    infoDao.setSerial(command7.toHexString());
                    infoDao.setLabel("Mifare DESFire");
                    infoDao.setProtocol("ISO14443A");
                }
                break;
        }

        lastUid = infoDao.getSerial();
        // Known serial: the row is replaced in place rather than added again, so each serial
        // appears at most once.
        if (uidKeys.contains(lastUid)) {
            adapter.setSelectedUid(lastUid);
            // Refreshes the previously highlighted row before selectedIndex moves to the matching
            // serial.
            adapter.notifyItemChanged(selectedIndex);
            selectedIndex = uidKeys.indexOf(lastUid);
            if (!lastUid.isEmpty()){
                cardList.set(selectedIndex,infoDao);
            }
            uidList.scrollToPosition(selectedIndex);
            adapter.notifyItemChanged(selectedIndex);
        } else {
            // New serial: appended to both lists at the same index, then the old highlighted row
            // is refreshed before selectedIndex points at the new last row.
            cardList.add(infoDao);
            uidKeys.add(lastUid);
            adapter.setSelectedUid(lastUid);

            adapter.notifyItemInserted(cardList.size()-1);
            uidList.scrollToPosition(cardList.size() - 1);
            adapter.notifyItemChanged(selectedIndex);
            selectedIndex = cardList.size() - 1;
        }
    }

    /**
     * If the reader is already searching, only the flag is set and success is reported; otherwise
     * the flag is set only when starting succeeds. Code 1 means started, code 3 means start
     * failed.
     */
    private void startIdentify() {
        boolean result;
        if (BleMainActivity.reader.isSearchingCard()){
            bleActivity.setAutoSearching(true);
            result = true;
        }else {
            result = bleActivity.startAutoSearchCard();
            if (result) bleActivity.setAutoSearching(true);
        }
        Logger.logInfo("BleIdentifyFragment", "startIdentify");
        handler.sendEmptyMessage(result ? 1 : 3);
    }

    /**
     * The flag is cleared first so a pending autoSearchCard thread sees it and does not restart.
     * The finally block always posts code 2 for success or 4 for failure, including when an
     * exception leaves result false.
     */
    private void stopIdentify() {
        bleActivity.setAutoSearching(false);
        boolean result = false;
        try {
            result = bleActivity.stopAutoSearchCard();
            BleMainActivity.reader.closeRf();
            Logger.logInfo("BleIdentifyFragment", "stopIdentify");
        } catch (Exception e) {
            Logger.logError("BleIdentifyFragment", "stopIdentify:" + e.getMessage());
        }finally {
            handler.sendEmptyMessage(result ? 2 : 4);
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        identifyButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops an active search when the fragment leaves the screen and remembers whether the
        // clear button should be shown, based on whether any cards are recorded.
        if (bleActivity.isAutoSearching()) stopIdentify();
        clearButtonVisibility = uidKeys.size() == 0 ? View.GONE : View.VISIBLE;
    }

    @Override
    public void onResume() {
        super.onResume();

        clearButton.setVisibility(clearButtonVisibility);
        // Restores the bottom line and the highlighted serial for cards kept across the pause.
        if (uidKeys.size() != 0) bottomLine.setVisibility(View.VISIBLE);
        adapter.setSelectedUid(lastUid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_identify_ble, container, false);
        bleActivity = (BleMainActivity) getActivity();
        initViews();
        initCardTypes();
        return rootView;
    }

    /**
     * Stops searching before reading the card so recordCard reads the card just found, then
     * restarts the search through autoSearchCard.
     */
    @Override
    protected void onCardReceived(int cardtype) {
        super.onCardReceived(cardtype);
        Logger.logInfo("BleIdentifyFragment", "onReceiveCard: " + cardtype);

        bleActivity.stopAutoSearchCard();

        recordCard(cardtype);

        autoSearchCard();
    }

    /**
     * Code 1 shows the clear button and switches the label to stop; code 2 switches it back to
     * start; codes 3 and 4 show failure toasts.
     */
    class IdentifyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    clearButton.setVisibility(View.VISIBLE);
                    identifyButton.setText(AppConfig.getString(R.string.btn_hf_identify_stop));
                    break;
                case 2:
                    identifyButton.setText(AppConfig.getString(R.string.btn_hf_identify_start));
                    break;
                case 3:
                    Toast.makeText(bleActivity, AppConfig.getString(R.string.toast_ble_startFail), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(bleActivity, AppConfig.getString(R.string.toast_ble_stopFail), Toast.LENGTH_SHORT).show();
                    break;
            }
            // Runs for every message code, so the buttons disabled by the click are re-enabled
            // whatever the outcome.
            setButtonsEnabled(true);
        }
    }
}
