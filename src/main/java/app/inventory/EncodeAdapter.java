/*
 * Lists EPC values as numbered rows with a result icon, and writes a row's value to a tag when its
 * EPC text is tapped. The tap creates an EpcEncodeTask, which runs an inventory on the
 * application's reader session, takes the first tag reported, checks its byte length, selects that
 * tag and writes the row's bytes, with a spinning icon shown until the result arrives. Each result
 * is stored in the row's NamedStatus, so onBindViewHolder and getStatusIcon redraw it after
 * rebinding. The adapter-wide writing flag lets only one write run at a time and blocks the enter
 * button, which opens a single-write screen with the row's value, while a write runs.
 */
package app.inventory;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.comm.Session;
import app.bluetooth.protocol.Reading;
import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.bu01.activity.BUWriteEpcSingleActivity;
import com.talnolix.xiaojingling.datastruct.NamedStatus;
import com.talnolix.xiaojingling.datastruct.OperationResult;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import java.util.List;

public class EncodeAdapter extends RecyclerView.Adapter<EncodeAdapter.EncodeViewHolder> {
    private Context context;
    /**
     * Statuses are set on these items in place, so the list doubles as the per-row result store
     * that getStatusIcon reads.
     */
    private List<NamedStatus> items;
    /**
     * Decimal text giving the tag's EPC length in bytes; it is compared against the length read
     * from the tag and halved into the word count for the write.
     */
    private String expectedLength;
    /**
     * Shared by every row, so a tap on any row is ignored until the running task's showStatus
     * clears it.
     */
    private boolean writing = false;

    public EncodeAdapter(Context context, List<NamedStatus> items, String expectedLength) {
        this.context = context;
        this.items = items;
        this.expectedLength = expectedLength;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public EncodeAdapter.EncodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_encode, parent, false);
        final EncodeViewHolder holder = new EncodeViewHolder(view);
        // Resource id 0 leaves the result icon blank until the row is bound or a write starts.
        holder.resultIcon.setImageResource(0);

        holder.epcText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag before anything else makes a second tap during the same write
                // do nothing.
                if (!writing) {
                    writing = true;
                    int position = holder.getAdapterPosition();
                    // The item takes the loading state here; the spinner itself starts inside
                    // encodeEpc.
                    items.get(position).setStatus(OperationResult.LOADING);
                    // 执行EPC写入操作
                    EpcEncodeTask epcEncodeTask = new EpcEncodeTask(holder);
                    epcEncodeTask.item = items.get(position);
                    // The row's displayed text is turned into bytes by HexUtils.parseHex and
                    // becomes the data written to the tag.
                    epcEncodeTask.epcData = HexUtils.parseHex(items.get(position).getName());
                    epcEncodeTask.encodeEpc();
                }
            }
        });

        holder.enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the single-write screen is blocked only while a write is running; this
                // click never sets the flag itself.
                if (!writing) {
                    int position = holder.getAdapterPosition();
                    BUWriteEpcSingleActivity.start(view.getContext(), items.get(position).getName(), expectedLength);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(EncodeViewHolder holder, int position) {
        // Rows are numbered from 1, so adapter position 0 shows "1".
        holder.numberText.setText(String.valueOf(holder.getAdapterPosition() + 1));
        NamedStatus item = items.get(position);
        holder.epcText.setText(item.getName());
        // The icon comes from the stored status, so rows redrawn after notifyDataSetChanged keep
        // their last result.
        holder.resultIcon.setImageResource(getStatusIcon(position));
    }

    // 根据任务结果显示不同的图标
    public int getStatusIcon(int position) {
        // Stays 0 for NONE, LOADING and any other status, which shows no image.
        int imgId = 0;
        switch (items.get(position).getStatus()) {
            case POSITIVE:
                imgId = R.mipmap.check_blue;
                break;
            case NEGATIVE:
                imgId = R.mipmap.wrong_red;
                break;
            case Fail:
                imgId = R.mipmap.question_red;
                break;
            case NONE:
                // 空白状态
            case LOADING:
                // 加载状态
            default:
                break;
        }
        return imgId;
    }

    /**
     * Holds one write request: the holder whose icon shows progress, the item that receives the
     * result, and the bytes to write.
     */
    class EpcEncodeTask {
        EncodeViewHolder holder;
        NamedStatus item;
        byte[] epcData;
        /**
         * Word offset at which the write starts, passed to Session.write together with the word
         * count.
         */
        short startWord = 2;
        /**
         * Stays 0 when expectedLength cannot be parsed as a number.
         */
        int wordCount = 0;

        EpcEncodeTask(EncodeViewHolder holder) {
            this.holder = holder;
            try {
                // The byte count becomes a count of 2-byte words: an expectedLength of "12" gives
                // 6 words.
                wordCount = Integer.parseInt(expectedLength) / 2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stores the result in the tapped item, whichever row the holder shows by now, stops the
         * spinner and rebinds the rows so each shows its item's icon (none for NONE), then
         * releases the writing flag.
         */
        private void showStatus(OperationResult result) {
            item.setStatus(result);
            holder.hideLoading();
            switch (result) {
                case POSITIVE:
                    holder.resultIcon.setImageResource(R.mipmap.check_blue);
                    break;
                case NEGATIVE:
                    holder.resultIcon.setImageResource(R.mipmap.wrong_red);
                    break;
                case Fail:
                    holder.resultIcon.setImageResource(R.mipmap.question_red);
                    break;
            }
            notifyDataSetChanged();
            // The flag is cleared last, after the status is stored and the rows are rebound, so
            // the next tap starts from a settled list.
            writing = false;
        }

        // 编码当前的EPC数据
        public void encodeEpc() {
            // Every path below ends in showStatus, which stops this spinner and releases the
            // writing flag.
            holder.showLoading();
            // 获取读写器的引用
            final Session reader = ((UHFApplication) context.getApplicationContext()).getHelper();
            // Continues only when isConnected() returns true. Otherwise it asks the user to reconnect
            // and resets the row.
            if (!reader.isConnected()) {
                Toast.makeText(context, AppConfig.getString(R.string.toast_err_reconnect), Toast.LENGTH_SHORT).show();
                showStatus(OperationResult.NONE);
                return;
            }
            reader.inventory(new Session.InventoryListener() {
                @Override
                public void onRecords(int errCode, List<Reading> records) {
                    // A nonzero code from the inventory is shown in a toast and marks the row
                    // NEGATIVE.
                    if (errCode == 0) {
                        // 读取标签列表，并向设备写入标签信息
                        if (records.size() > 0) {
                            // Only the first tag reported is used; any others in the list are
                            // ignored.
                            final byte[] epcFromDevice = records.get(0).getData();
                            // With expectedLength "12", a tag whose read data is 12 bytes long
                            // goes on to select and write, while a 16-byte tag gets the Fail
                            // (question mark) icon and no write.
                            if (epcFromDevice.length != Integer.parseInt(expectedLength)) {
                                showStatus(OperationResult.Fail);
                                // 提示长度不一致
                                Toast.makeText(context,
                                        AppConfig.getString(R.string.toast_error_epcEncode_notEqual), Toast.LENGTH_SHORT).show();
                            } else {
                                // Same two-step sequence as the tag write screen: select on
                                // the tag's EPC, then write. The write uses a fixed
                                // 4-byte password and bank code 1.
                                reader.select(new Session.SelectListener() {
                                    @Override
                                    public void onSelect(int errCode) {
                                        if (errCode == 0) {
                                            reader.write(new Session.WriteListener() {
                                                                       @Override
                                                                       public void onWrite(int errCode) {
                                                                           if (errCode == 0) {
                                                                               showStatus(OperationResult.POSITIVE);
                                                                               // 写入成功
                                                                           } else {
                                                                               showStatus(OperationResult.NEGATIVE);
                                                                               Toast.makeText(context,
                                                                                       String.format(AppConfig.getString(R.string.toast_error_epcEncode_encode), errCode), Toast.LENGTH_SHORT).show();
                                                                           }
                                                                       }
                                                                   }, new byte[]{0, 0, 0, 0}, epcFromDevice, (byte) 1, startWord,
                                                    (short) wordCount, epcData);
                                        } else {
                                            // A failed select stops the sequence before any write
                                            // and reports the select's error code in the same
                                            // toast as a failed write.
                                            showStatus(OperationResult.NEGATIVE);
                                            Toast.makeText(context,
                                                    String.format(AppConfig.getString(R.string.toast_error_epcEncode_encode), errCode), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, epcFromDevice);
                            }
                        } else {
                            // An inventory that succeeds but finds no tag counts as a negative
                            // result.
                            Toast.makeText(context, AppConfig.getString(R.string.toast_error_notag), Toast.LENGTH_SHORT).show();
                            showStatus(OperationResult.NEGATIVE);
                        }
                    } else {
                        Toast.makeText(context, AppConfig.getString(R.string.toast_error_readEPC) + errCode, Toast.LENGTH_SHORT)
                                .show();
                        showStatus(OperationResult.NEGATIVE);
                    }
                }
            });
        }
    }


    /**
     * Finds the four child views of item_encode once, so binding only sets their text and images.
     */
    static class EncodeViewHolder extends RecyclerView.ViewHolder {
        TextView numberText;
        ImageView resultIcon;
        TextView epcText;
        ImageView enterButton;

        public EncodeViewHolder(View itemView) {
            super(itemView);

            numberText = itemView.findViewById(R.id.encode_no);
            resultIcon = itemView.findViewById(R.id.encode_result);
            epcText = itemView.findViewById(R.id.encode_epc);
            enterButton = itemView.findViewById(R.id.encode_enter);
        }

        public void showLoading() {
            // 加载动画
            resultIcon.setImageResource(R.mipmap.load);
            // Turns the load image about its own centre, from 0 to 359 degrees.
            RotateAnimation animation = new RotateAnimation(0f, 359f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // One full turn every 2000 ms, at a steady speed through the linear interpolator,
            // repeated until hideLoading clears it.
            animation.setDuration(2000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
            resultIcon.startAnimation(animation);
        }

        public void hideLoading() {
            // Only the animation stops here; showStatus and the later rebind set the icon that
            // replaces the load image.
            resultIcon.clearAnimation();
        }
    }
}
