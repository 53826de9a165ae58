package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ChipInfoDatabase;

import com.talnolix.xiaojingling.easyuhf.R;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the screen tests share: waiting while the stand-ins work on their own threads, and reading the screens. */
public final class Screens {
    /**
     * Milliseconds of real time that await and awaitLive allow before pause fails the test.
     */
    private static final long TIMEOUT = 30000;

    private Screens() {
    }

    public static void idle() {
        // Runs only the main looper's tasks that are already due; delayed tasks wait until the
        // looper clock is moved forward, which only awaitLive does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (at most 30 s of real time). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Idles before the first check, so work already posted to the main thread counts, and
        // idles again after every pause.
        for (idle(); !done.getAsBoolean(); idle()) {
            // Throws once the deadline has passed, which ends the loop with a failed test.
            pause(end);
        }
    }

    /**
     * As await, with the main looper's clock kept in step with real time, so the screens' repeating
     * loops, the reply timeouts and the stand-ins' advertising run as on a phone.
     */
    public static void awaitLive(BooleanSupplier done) {
        long end = System.currentTimeMillis() + TIMEOUT;
        long last = System.currentTimeMillis();
        // Unlike await, this checks done before any idle; the first posted tasks run only after
        // the first pause.
        while (!done.getAsBoolean()) {
            pause(end);
            long now = System.currentTimeMillis();
            // Moves the looper clock by the real time that passed since the last step. For
            // example, if pause took 12 ms, tasks posted with a delay of 12 ms or less now run, so
            // the 100 ms advertising repeats about ten times per real second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private static void pause(long end) {
        // The deadline is checked before sleeping, so a call that arrives late fails at once.
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("not done in time");
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupted test thread also fails the test, rather than carrying on early.
            throw new AssertionError(e);
        }
    }

    /** The view of a list row, once the list has laid it out. */
    public static View row(RecyclerView list, int position) {
        // The holder stays null until layout has bound this position, which can take looper time;
        // the second lookup is needed because the lambda only reports readiness.
        awaitLive(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Whether the view (0: the row itself) of a laid-out row shows the list's highlight. */
    public static boolean highlighted(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A row that is not laid out counts as not highlighted, without waiting; an id of 0 checks
        // the row view itself.
        return holder != null && highlighted(id == 0 ? holder.itemView : holder.itemView.findViewById(id));
    }

    public static boolean highlighted(View view) {
        // Only a ColorDrawable background can match; the colour is resolved through the view's own
        // context.
        return view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor()
                == ContextCompat.getColor(view.getContext(), R.color.listClicked);
    }

    /** A string resource of the app. */
    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static String text(View root, int id) {
        // A missing id gives a NullPointerException, and a view that is not a TextView gives a
        // ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        // The decor view holds the whole window, so any view of the activity can be found by id.
        return text(screen.getWindow().getDecorView(), id);
    }

    public static void enter(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    public static void enter(Activity screen, int id, String value) {
        enter(screen.getWindow().getDecorView(), id, value);
    }

    /** The resource a drawable was made from, 0 for none. */
    public static int resId(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** The resource an image view shows. */
    public static int icon(View root, int id) {
        return resId(((ImageView) root.findViewById(id)).getDrawable());
    }

    public static int icon(Activity screen, int id) {
        return icon(screen.getWindow().getDecorView(), id);
    }

    /** The chip database HomeActivity copies on start. */
    public static void copyChipDatabase() {
        try {
            // An IOException turns into an AssertionError, so a failed copy fails the test at this
            // point.
            new ChipInfoDatabase(RuntimeEnvironment.getApplication()).copyDatabase();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
