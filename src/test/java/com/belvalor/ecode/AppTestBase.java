package com.belvalor.ecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.NavigationController;
import com.belvalor.ecode.global.UpdateManager;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.ui.POSLoginActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.standin.StandInServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * Starts the stand-in server in its seed state, points the app at it, and drives the app from its
 * launcher as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        server.reset();
        // static state of an earlier test's app
        BusinessClient.workKey = null;
        Constants.IS_Login = false;
        Constants.POS_Number = "";
        Constants.New_Version = "";
        Constants.Update_Url = "";
        // a singleton that registered its receivers with an earlier test's application
        ReflectionHelpers.setStaticField(NavigationController.class, "instance", null);
        // a singleton holding an earlier test's downloader
        ReflectionHelpers.setStaticField(UpdateManager.class, "instance", null);
        setPref("server_address", StandInServer.HOST);
    }

    protected static void setPref(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("wechatpay", 0).edit().putString(key, value).commit();
    }

    /** Runs the main looper until the condition holds (background threads talk to the stand-in). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(toast()));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Puts a QR image of the text in front of the stand-in camera (preference camera_image). */
    protected static void showToCamera(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap image = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++)
                image.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        setPref("camera_image", file.getPath());
    }

    /** The text of the QR code an image view shows, or null while it shows none. */
    protected static String decodeQr(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable))
            return null;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                    b.getWidth(), b.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    /** The paper feeds that end a print job. */
    protected static final String FEEDS = "\n\n\n\n\n\n\n\n";

    /** A file as the serial printer (preference serial_device): screens opened from now on print into it. */
    protected static File attachPrinter() throws IOException {
        File printer = File.createTempFile("printer", ".bin");
        printer.deleteOnExit();
        setPref("serial_device", printer.getPath());
        return printer;
    }

    /** What the printer got, read as GBK text. */
    protected static String printout(File printer) {
        try {
            return new String(Files.readAllBytes(printer.toPath()), "GBK");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until the printer got these lines the given number of times and fed the last job out. */
    protected static void waitForPrinted(File printer, String lines, int times) {
        waitUntil(times + " printouts", () -> printout(printer).split(Pattern.quote(lines), -1).length - 1 == times
                && printout(printer).endsWith(FEEDS));
    }

    /** The printer runs out of paper (it sends a single 0x00 byte): the screen printing must say so. */
    protected static void paperOut(File printer) throws IOException {
        ShadowToast.reset();
        Files.write(new File(printer.getPath() + ".status").toPath(), new byte[] {0}, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        waitForToast("打印机缺纸！");
    }

    /**
     * Opens the screen `from` started with a printer attached, presses its 打印 and returns the
     * printout; then the printer runs out of paper, which the screen must say. The screen is left,
     * closing the printer, and the printer is detached, so the next one printed from gets its own.
     */
    protected static String printFrom(Activity from, Class<? extends Activity> type) throws IOException {
        File printer = attachPrinter();
        Intent intent = waitForStart(from, type);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        click(screen.get(), R.id.btn_print);
        waitUntil("the printout", () -> printout(printer).endsWith(FEEDS));
        paperOut(printer);
        screen.pause().stop().destroy();
        setPref("serial_device", "");
        return printout(printer);
    }

    protected static POSLoginActivity openLogin() {
        return Robolectric.buildActivity(POSLoginActivity.class).setup().get();
    }

    /** Types the terminal and password on the login screen and presses 登录. */
    protected static void submitLogin(POSLoginActivity login, String terminal, String password) {
        type(login, R.id.edt_account, terminal);
        type(login, R.id.edt_pwd, password);
        click(login, R.id.login_button);
    }

    /** Logs the seed terminal in from the launcher and opens the main screen it starts. */
    protected Main_Activity login() {
        POSLoginActivity activity = openLogin();
        submitLogin(activity, StandInServer.SEED_POS_NO, StandInServer.SEED_PASSWORD);
        return next(activity, Main_Activity.class);
    }

    /** Waits for the activity that `from` starts, checks its class and brings it up. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    /** Like next, but keeps the screen's controller, so that it can be paused, turned or destroyed. */
    protected static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, waitForStart(from, type)).setup();
    }

    /**
     * Brings up the screen that `from` started and finished on the way, in Android's order: `from`
     * pauses, the new screen comes up, then `from` stops and is destroyed.
     */
    protected static <T extends Activity> ActivityController<T> replace(ActivityController<? extends Activity> from,
            Class<T> type) {
        Intent intent = waitForStart(from.get(), type);
        from.pause();
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        from.stop().destroy();
        return next;
    }

    /** Waits for the activity that `from` starts and checks its class. */
    protected static Intent waitForStart(Activity from, Class<? extends Activity> type) {
        Intent intent = waitForStart(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static Intent waitForStart(Activity from) {
        Intent[] started = new Intent[1];
        waitUntil("an activity started by " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }
}
