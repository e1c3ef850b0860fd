/*
 * Drives one scripted session of the app under Robolectric. Two simulated locks start advertising,
 * then the main activity starts, then each action is applied in turn, with 300 ms of run time
 * after each one. Actions find views by the name of their layout id, looking first in the dialog
 * that is showing and then in the activity. The printout lists only visible views that have an id
 * or text, and the screenshot draws any showing dialog centred over the activity window.
 */
package tw.com.telraro.netbox;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One run of the app on a phone with two E1K locks in range, driven by the actions in the system
 * property "actions", separated by ';':
 * click:ID  row:LIST_ID:N  longrow:LIST_ID:N  type:ID:TEXT  button:positive|negative|neutral
 * pick:N  back  wait:MS  print  shot:FILE.png
 * IDs are the layout ids (textView_closest_device_name, imageButton_open, listView_Setup ...);
 * type, click and button act on the dialog when one is showing. The screen is printed and saved
 * to target/screen.png at the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {
    /**
     * Set at the start of session before any action runs; every helper reaches the activity and
     * the dialog through it.
     */
    private Phone phone;

    @Test
    public void session() throws IOException {
        phone = Phone.ready();
        // The two locks differ in signal strength (-60 against -80) and in the config and firmware
        // they report, so screens that sort or show these values have something to tell apart.
        new E1kLock("NETBOX-A", "C0:FF:EE:00:00:0A", -60).config(false, 0, 5, 0xE, 0)
                .deviceName("NETBOX-A").firmware(1, 2).advertise();
        new E1kLock("NETBOX-B", "C0:FF:EE:00:00:0B", -80).config(true, 1, 30, 0xE, 3)
                .deviceName("NETBOX-B").firmware(1, 5).advertise();
        phone.start();
        System.out.println("Splash: " + phone.splashText);
        // Gives the app 2000 ms to scan and list both locks before the first action.
        phone.run(2000);
        // Blank entries, such as the one left by a trailing ';', are skipped.
        for (String action : System.getProperty("actions", "").split(";")) {
            if (!action.trim().isEmpty())
                act(action.trim());
        }
        print();
        shot("target/screen.png");
    }

    private void act(String action) throws IOException {
        System.out.println("> " + action);
        // The limit of 3 keeps any further colons inside the last part, so type:ID:a:b types the
        // text "a:b".
        String[] a = action.split(":", 3);
        switch (a[0]) {
            case "click": find(a[1]).performClick(); break;
            case "row": phone.tapRow(id(a[1]), Integer.parseInt(a[2])); break;
            case "longrow": phone.longPressRow(id(a[1]), Integer.parseInt(a[2])); break;
            case "type": ((EditText) find(a[1])).setText(a[2]); break;
            // Any word other than positive or negative picks the neutral button.
            case "button": phone.button(a[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE
                    : a[1].equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL).performClick(); break;
            case "pick": phone.pick(Integer.parseInt(a[1])); break;
            // A showing dialog gets the back press first; only without one does the activity get
            // it.
            case "back": if (showing() != null) showing().onBackPressed(); else phone.main.onBackPressed(); break;
            case "wait": phone.run(Long.parseLong(a[1])); break;
            case "print": print(); break;
            case "shot": shot(a[1]); break;
            default: throw new IllegalArgumentException("unknown action " + action);
        }
        // Lets posted work and timers run so the next action sees the result of this one.
        phone.run(300);
    }

    private int id(String name) {
        // getIdentifier returns 0 for a name that has no id resource.
        return phone.main.getResources().getIdentifier(name, "id", phone.main.getPackageName());
    }

    private View find(String name) {
        Dialog d = showing();
        View v = d != null ? d.findViewById(id(name)) : null;
        // Falls back to the activity when no dialog is showing or the dialog has no view with that
        // id.
        return v != null ? v : phone.main.findViewById(id(name));
    }

    private Dialog showing() {
        Dialog d = phone.dialog();
        // A dialog that still exists but has been dismissed counts as none.
        return d != null && d.isShowing() ? d : null;
    }

    private void print() {
        System.out.println("---- screen ----");
        print(phone.main.getWindow().getDecorView(), "");
        Dialog d = showing();
        if (d != null) {
            System.out.println("---- dialog ----");
            print(d.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("----------------");
    }

    private void print(View v, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        // An ImageView is printed with the entry name of its image resource in brackets in place
        // of text.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && Phone.image(v) != 0)
            text = "[" + v.getResources().getResourceEntryName(Phone.image(v)) + "]";
        // Only views with an id or non-empty text get a line, and only they indent their children,
        // so containers without ids do not deepen the printed tree.
        if (name != null || (text != null && !text.isEmpty())) {
            System.out.println(indent + v.getClass().getSimpleName() + (name != null ? " #" + name : "")
                    + (text != null ? " \"" + text + "\"" : ""));
            indent += "  ";
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent);
    }

    private void shot(String file) throws IOException {
        View root = phone.main.getWindow().getDecorView();
        // The bitmap takes the size of the activity's decor view, so the dialog is drawn inside
        // that frame.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog d = showing();
        if (d != null) {
            View top = d.getWindow().getDecorView();
            // Centres the dialog window over the activity: a 720 px wide root and a 600 px wide
            // dialog give an x shift of (720 - 600) / 2 = 60.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // An existing file is overwritten, and try-with-resources closes the stream even if
        // compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
