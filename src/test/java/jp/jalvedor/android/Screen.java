package jp.jalvedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/** Test helper: lets the app's main looper and request threads run, and reads what the screen shows. */
public final class Screen {

    private Screen() {
    }

    /**
     * Runs the main looper while background work goes on, until no request of the app is pending
     * (no public Timer field of the activity or its fragments is set) and the visible texts stay
     * the same for quietMs.
     */
    public static void settle(FragmentActivity activity, long quietMs, long maxMs) {
        long start = System.currentTimeMillis();
        long changed = start;
        List<String> last = texts(activity);
        while (System.currentTimeMillis() - start < maxMs) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> now = texts(activity);
            if (!now.equals(last) || pending(activity)) {
                last = now;
                changed = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - changed >= quietMs) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void settle(FragmentActivity activity) {
        settle(activity, 1500, 20000);
    }

    private static boolean pending(FragmentActivity activity) {
        List<Object> owners = new ArrayList<Object>(activity.getSupportFragmentManager().getFragments());
        owners.add(activity);
        try {
            for (Object owner : owners) {
                for (Field field : owner == null ? new Field[0] : owner.getClass().getFields()) {
                    if (field.getType() == Timer.class && field.get(owner) != null) {
                        return true;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /** The texts of the TextViews (buttons included) on screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
