/*
 * Lists EPC values to write, each with a status icon, and writes a row's EPC to the tag in range
 * when the row's text is tapped. A tap starts an EncodeTask on a new thread. The task reads the
 * tag's current EPC, checks its byte length against epcLength, selects the tag and sends the new
 * bytes. The outcome is posted back to the main thread, saved in the row's record and shown as an
 * icon plus, on failure, a toast. The encoding flag is shared by all rows, so only one write runs
 * at a time and the detail arrow is ignored meanwhile.
 */
package app.tagview;

import android.os.Handler;
import android.os.Looper;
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

import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.xiaojingling.datastruct.NamedStatus;
import com.talnolix.xiaojingling.datastruct.OperationResult;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;
import com.talnolix.xiaojingling.easyuhf.WriteEpcSingleActivity;

import service.IvrJackService;

import java.util.List;

public class EncodeAdapter extends RecyclerView.Adapter<EncodeAdapter.EncodeViewHolder> {
    private List<NamedStatus> records;
    /**
     * Decimal byte count as text, e.g. "12". EncodeTask halves it into a word count and compares
     * the read EPC's length against it.
     */
    private String epcLength;//the length of epc
    /**
     * Set on the main thread by a tap and cleared only in applyState, which is also posted to the
     * main thread.
     */
    private boolean encoding = false;

    public EncodeAdapter(List<NamedStatus> records, String epcLength) {
        this.records = records;
        this.epcLength = epcLength;
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onBindViewHolder(EncodeViewHolder holder, int i) {
        holder.noText.setText(String.valueOf(holder.getAdapterPosition() + 1));
        holder.epcText.setText(records.get(i).getName());
        // The icon comes from the record's saved status, so a row that is rebound keeps showing
        // its last result.
        holder.resultIcon.setImageResource(getStatusIcon(i));

    }

    @Override
    public EncodeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_encode, viewGroup, false);
        final EncodeViewHolder holder = new EncodeViewHolder(view);
        // Starts blank; binding sets the real icon.
        holder.resultIcon.setImageResource(0);

        holder.epcText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!encoding) { // if is not writing epc which means clickable
                    // The flag is taken before the thread starts, so a second tap on this row or
                    // any other does nothing until applyState releases it.
                    encoding = true;
                    int i = holder.getAdapterPosition();
                    EncodeTask task = new EncodeTask(holder);
                    task.record = records.get(i);
                    // The row's hex text becomes the bytes that will be written to the tag.
                    task.epcBytes = HexUtils.parseHex(records.get(i).getName());
                    new Thread(task).start();
                    holder.showLoading();
                    // LOADING falls to getStatusIcon's default of 0, so if the row is rebound
                    // during the write, its icon is cleared.
                    records.get(i).setStatus(OperationResult.LOADING);
                }
            }
        });
        holder.enterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!encoding) {
                    int i = holder.getAdapterPosition();
                    // Opens the single-EPC write screen with this row's value and the expected
                    // length. It is blocked while any write is running.
                    WriteEpcSingleActivity.start(view.getContext(), records.get(i).getName(), epcLength);
                }
            }
        });
        return holder;
    }

    class EncodeTask implements Runnable {

        /**
         * Always 0; it is passed as the first argument of readEpcTid and selectTag.
         */
        int bank = 0;
        EncodeViewHolder holder;
        NamedStatus record;
        byte[] epcBytes;
        int wordCount = 0;

        EncodeTask(EncodeViewHolder holder) {
            this.holder = holder;
            try {
                // For epcLength "12" this gives 6, the number of 16-bit words sent. A non-numeric
                // value is logged and leaves the count at 0.
                wordCount = Integer.parseInt(epcLength) / 2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            IvrJackService.EpcTid pair = new IvrJackService.EpcTid();
            // Reads the tag's current EPC into pair. A nonzero result or an empty EPC counts as no
            // tag, and the result code is appended to the toast.
            final int readResult = MainActivity.reader.readEpcTid(bank, pair);
            if (readResult != 0 || pair.epc.length <= 0) { // read old epc
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        applyState(OperationResult.NEGATIVE);
                        Toast.makeText(UHFApplication.getAppContext(), AppConfig.getString(R.string.toast_error_notag) + readResult, Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (pair.epc.length == Integer.parseInt(epcLength)) { // old epc has the expected length
                // Reached only when the tag's current EPC is exactly epcLength bytes long. The tag
                // is selected by that EPC so the write goes to it.
                final int selectResult = MainActivity.reader.selectTag(bank, pair.epc);
                if (selectResult == 0) {
                    // The arguments are bank 0, word offset 2, wordCount words and the new bytes.
                    // This is the same bank, offset, length and data order that WriteTagFragment
                    // passes.
                    final int transmitResult = MainActivity.reader.transmitWithBuffer((byte) 0, (short) 2, (byte) wordCount, epcBytes);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (transmitResult == 0) {
                                applyState(OperationResult.POSITIVE);
                            } else {
                                applyState(OperationResult.NEGATIVE);
                                Toast.makeText(UHFApplication.getAppContext(), String.format(AppConfig.getString(R.string.toast_error_epcEncode_encode), transmitResult), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            applyState(OperationResult.NEGATIVE);
                            Toast.makeText(UHFApplication.getAppContext(), String.format(AppConfig.getString(R.string.text_uhf_selectTagtFail), selectResult), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                // old epc length differs from the expected one
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Fail marks a length mismatch and gets the question icon. NEGATIVE is
                        // kept for read, select or write errors.
                        applyState(OperationResult.Fail);
                        Toast.makeText(UHFApplication.getAppContext(), AppConfig.getString(R.string.toast_error_epcEncode_notEqual), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        /**
         * Runs on the main thread. It saves the result in the tapped record, whichever row the
         * holder shows by now, and rebinds the rows so each shows its record's icon from
         * getStatusIcon, then frees the lock.
         */
        private void applyState(OperationResult result) {
            record.setStatus(result);
            holder.hideLoading();
            // Every call passes POSITIVE, NEGATIVE or Fail, so one case always sets the tapped
            // holder's icon right away.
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
            // 0 != 0 is false, so this releases the lock for the next tap.
            encoding = 0 != 0;
        }

    }

    /**
     * Maps a row's saved status to its icon resource. LOADING, or any status without a case, gives
     * 0, which clears the image.
     */
    public int getStatusIcon(int i) {
        switch (records.get(i).getStatus()) {
            case POSITIVE:
                return R.mipmap.check_blue;
            case NEGATIVE:
                return R.mipmap.wrong_red;
            case Fail:
                return R.mipmap.question_red;
            default:
                return 0;
        }
    }

    static class EncodeViewHolder extends RecyclerView.ViewHolder {
        TextView noText;
        ImageView resultIcon;
        TextView epcText;
        ImageView enterIcon;

        public EncodeViewHolder(View itemView) {
            super(itemView);
            noText = (TextView) itemView.findViewById(R.id.encode_no);
            resultIcon = (ImageView) itemView.findViewById(R.id.encode_result);
            epcText = (TextView) itemView.findViewById(R.id.encode_epc);
            enterIcon = (ImageView) itemView.findViewById(R.id.encode_enter);
        }

        public void showLoading() {
            resultIcon.setImageResource(R.mipmap.load);
            // Spins the icon once every 2 seconds around its own centre (0.5 of its width and
            // height). It turns at constant speed and repeats until hideLoading is called.
            RotateAnimation rotateAnim = new RotateAnimation(0f, 359f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnim.setDuration(2000);
            rotateAnim.setRepeatCount(Animation.INFINITE);
            rotateAnim.setInterpolator(new LinearInterpolator());
            resultIcon.startAnimation(rotateAnim);
        }

        public void hideLoading() {
            // Stops only the spin; the caller sets the next image.
            resultIcon.clearAnimation();
        }
    }
}
