/*
 * Robolectric tests that call khtoolbox pieces directly, each once, from a single activity that is
 * already set up. The database part creates, fills and reads a notes table through KHSQLiteTable
 * and KHDatabaseHelper, runs a replace through the older table class, and copies a prebuilt
 * database out of assets. The image part covers scaling, byte helpers, stored images, a
 * size-limited cache and an image loop. The rest lays out views and widgets in a vertical layout,
 * shows two dialog fragments, and checks a service's base URL and a share link. The database tests
 * share Notes, Note, NotesDb, addNote and notes, and the image tests share png.
 */
package net.midario.khtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import net.midario.apispecific.HoneyComb;
import net.midario.khtoolbox.data.KHDatabaseHelper;
import net.midario.khtoolbox.data.KHEntityObject;
import net.midario.khtoolbox.data.KHSQLiteTable;
import net.midario.khtoolbox.data.SQLiteTable_OLD;
import net.midario.khtoolbox.fragment.KHCustomProgressDialogFragment;
import net.midario.khtoolbox.fragment.KHDatePickerDialogFragment;
import net.midario.khtoolbox.service.KHBaseInternetService;
import net.midario.khtoolbox.ui.KHGallery;
import net.midario.khtoolbox.utility.KHByteHelper;
import net.midario.khtoolbox.utility.KHFileUtility;
import net.midario.khtoolbox.utility.KHLimitedBitmapCache;
import net.midario.khtoolbox.utility.KHScaler;
import net.midario.khtoolbox.utility.KHShareableLink;
import net.midario.khtoolbox.view.AttractLoopImageView;
import net.midario.khtoolbox.view.DashedLineView;
import net.midario.khtoolbox.view.KHGenericPopupView;
import net.midario.khtoolbox.view.KHOverlayFrameLayout;
import net.midario.khtoolbox.widget.KHCustomButtonView;
import net.midario.khtoolbox.widget.KHCustomTextView;
import net.midario.khtoolbox.widget.KHVerticalSeekBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** One run of each khtoolbox job no app calls: the database helpers, the image tools, the views and widgets. */
@RunWith(RobolectricTestRunner.class)
public class KHToolboxRunsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity to use
     * as its context and as host for views and fragments.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    // ---- database -------------------------------------------------------------------------------

    enum Column { id_KHPK, text_KHTEXT, stars_KHINTEGER }

    /** Named as the entity's binary class name, since getAllObjects finds the class by package + table name. */
    static class Notes extends KHSQLiteTable {
        public String getTableName() { return "KHToolboxRunsTest$Note"; }
        public Enum<?>[] getTableColumns() { return Column.values(); }
        public String getModelPackageName() { return "net.midario.khtoolbox"; }
    }

    /**
     * Public and static with the implicit no-argument constructor, so it can be created from its
     * class name without an enclosing instance.
     */
    public static class Note extends KHEntityObject {
        String text;

        public void populateFromCursor(Cursor c, SQLiteDatabase db) {
            _id = c.getLong(0);
            // Joins text and star count: "Fuel at Groom" with 5 gives "Fuel at Groom *5", so one
            // string checks both columns.
            text = c.getString(1) + " *" + c.getInt(2);
        }

        public void populateFromJson(String jsonString) { }
        public void populateFromJson(JSONObject json) { }
        public JSONObject toJson() { return constructKHEOJson(); }
        public void remoteSave(SQLiteDatabase db) { }
        public void saveToDb(SQLiteDatabase db) { }
        public void remoteDelete(SQLiteDatabase db) { }
        public void remoteRead(SQLiteDatabase db) { }
    }

    static class NotesDb extends KHDatabaseHelper {
        /**
         * The first test passes false and creates the table through initDatabaseFromSQL. The
         * second passes true with an assets notes.db and reads the shipped row back.
         */
        NotesDb(Context context, boolean preload) {
            super(context, "notes.db", null, 1, preload);
        }

        protected void initDatabaseFromSQL(SQLiteDatabase db) {
            db.execSQL(new Notes().getTableCreationSQL());
        }

        /**
         * The same name is passed to super and used for the asset entry assets/notes.db.
         */
        public String getDatabaseName() {
            return "notes.db";
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    }

    private static void addNote(SQLiteDatabase db, String text, int stars) {
        ContentValues values = new ContentValues();
        values.put("text_KHTEXT", text);
        values.put("stars_KHINTEGER", stars);
        db.insert(new Notes().getTableName(), null, values);
    }

    private static List<String> notes(SQLiteDatabase db) {
        List<String> texts = new ArrayList<>();
        // Each object is cast to Note, so the table must resolve to the Note class for this to
        // work.
        for (KHEntityObject note : new Notes().getAllObjects(db)) texts.add(((Note) note).text);
        return texts;
    }

    @Test
    public void aTableIsCreatedWrittenAndReadBack() {
        SQLiteDatabase db = new NotesDb(activity, false).getWritableDatabase();
        addNote(db, "Check tire pressure", 3);
        addNote(db, "Fuel at Groom", 5);
        // Rows come back in insertion order, each joined with its stars.
        assertEquals(List.of("Check tire pressure *3", "Fuel at Groom *5"), notes(db));

        SQLiteTable_OLD stops = new SQLiteTable_OLD() {
            public String getTableName() { return "stops"; }
            public Enum<?>[] getTableColumns() { return Stop.values(); }
        };
        db.execSQL(stops.getTableCreationSQL());
        // The replace statement binds columns by position in Stop's order: 1 is the key, 2 the
        // name and 3 the price.
        SQLiteStatement replace = db.compileStatement(stops.getPreparedStatementForReplace());
        // The key is left unbound on this first run, so it is bound as NULL; the row id
        // executeInsert returns is bound below.
        replace.bindString(2, "Groom");
        replace.bindDouble(3, 3.459);
        long id = replace.executeInsert();
        // the same statement with the row's key replaces that row
        replace.bindLong(1, id);
        // The name keeps its earlier binding, because statement bindings persist between
        // executions; only the price changes.
        replace.bindDouble(3, 3.399);
        replace.executeInsert();
        try (Cursor c = db.rawQuery("select name, price_REAL from stops", null)) {
            c.moveToFirst();
            // One row shows the second execution replaced the first row rather than adding
            // another.
            assertEquals(1, c.getCount());
            assertEquals("Groom 3.399", c.getString(0) + " " + c.getDouble(1));
        }
    }

    enum Stop { id_CDPK, name, price_REAL }

    @Test
    public void aPrebuiltDatabaseIsCopiedFromTheAssets() throws Exception {
        File prebuilt = new File(activity.getCacheDir(), "prebuilt.db");
        SQLiteDatabase source = SQLiteDatabase.openOrCreateDatabase(prebuilt, null);
        source.execSQL(new Notes().getTableCreationSQL());
        addNote(source, "Shipped with the app", 4);
        // Closed before the file is read, so its bytes are complete on disk.
        source.close();
        // the app's assets: a package holding assets/notes.db
        File apk = new File(activity.getCacheDir(), "assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/notes.db"));
            zip.write(Files.readAllBytes(prebuilt.toPath()));
        }
        // An empty AssetManager, made by reflection and pointed at the zip through its hidden
        // addAssetPath, so it serves assets/notes.db.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        // Only getAssets is overridden; everything else, including where databases are kept, comes
        // from the real application context.
        Context app = new ContextWrapper(activity.getApplicationContext()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // With preload set, the helper's database holds the row shipped in the asset, read back as
        // text and stars.
        assertEquals(List.of("Shipped with the app *4"), notes(new NotesDb(app, true).getReadableDatabase()));
    }

    // ---- images -------------------------------------------------------------------------------

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB_8888 bitmap encoded as PNG; the quality argument has no effect for PNG.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void scaledBitmapsFitBothBounds() {
        // A 2800x700 image fitted to a 500x500 bound must end with both sides at or under 500.
        Bitmap wide = KHScaler.scaledBitmapFromRawBytesWidthHeight(png(2800, 700), 500, 500);
        assertTrue(wide.getWidth() + "x" + wide.getHeight(), wide.getWidth() <= 500 && wide.getHeight() <= 500);
        // The tighter bound of 100 must limit the width of a square image, even though the height
        // bound is far larger.
        Bitmap narrow = KHScaler.scaledBitmapFromRawBytesWidthHeight(png(1000, 1000), 2000, 100);
        assertTrue(narrow.getWidth() + "x" + narrow.getHeight(), narrow.getWidth() <= 100);
        KHScaler.setDisplayMetrics(activity.getResources().getDisplayMetrics());
        // 48 dp times the display density, truncated toward zero: 48 at density 1.0, or 72 at 1.5.
        assertEquals((int) (48 * activity.getResources().getDisplayMetrics().density), KHScaler.getPixelsFromDpi(48));
        // 4x4 pixels at 4 bytes each gives 64.
        assertEquals(4 * 4 * 4, HoneyComb.getBytesForBitmap(Bitmap.createScaledBitmap(wide, 4, 4, false)));
        // Read with index 0 as the low byte and index 1 as the high byte: 0x34 and 0x12 give
        // 0x1234.
        assertEquals(0x1234, KHByteHelper.absoluteIntValueFromBytes(new byte[]{0x34, 0x12}, 0, 1));
    }

    @Test
    public void storedImagesLoadBackAndAnUnreadableOneGivesNull() throws Exception {
        // Makes Robolectric's bitmap decoding reject bytes that are not a real image, so the
        // three-byte file gives null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        KHFileUtility.saveImageToInternalImageDirectory(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), "stop.png", activity);
        assertEquals(30, KHFileUtility.loadImageFromInternalImageDirectory("stop.png", activity, true).getWidth());
        // Written straight into the directory the utility reads from, bypassing its save method.
        Files.write(new File(KHFileUtility.internalImageDirectory(activity), "broken.png").toPath(), new byte[]{1, 2, 3});
        assertNull(KHFileUtility.loadImageFromInternalImageDirectory("broken.png", activity, true));
    }

    @Test
    public void theLimitedCacheHoldsItsLimitAtTheDefaultSampling() throws Exception {
        List<String> urls = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c"}) {
            File file = new File(activity.getCacheDir(), name + ".png");
            Files.write(file.toPath(), png(40, 40));
            urls.add(file.toURI().toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, urls);
        // Counts data-set change notifications; the loop below waits for one after each load it
        // starts.
        int[] loads = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() { loads[0]++; }
        });
        KHLimitedBitmapCache cache = new KHLimitedBitmapCache(activity, adapter, 2, 4);
        for (String url : urls) {
            // The first request for each url misses and starts a load. The loop then idles the
            // main looper every 20 ms until a notification arrives or ten seconds pass.
            assertNull(cache.getImage(url));
            int loaded = loads[0];
            for (long end = System.currentTimeMillis() + 10_000; loads[0] == loaded && System.currentTimeMillis() < end; Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idle();
        }
        // The 40x40 source comes back 20 pixels wide, that is, decoded at half size.
        assertEquals(20, cache.getImage(urls.get(2)).getWidth());
        // After three loads the first url is no longer held, while the third still is.
        assertNull(cache.getImage(urls.get(0)));
    }

    @Test
    public void theAttractLoopCyclesThroughSixImages() {
        AttractLoopImageView loop = new AttractLoopImageView(activity);
        int[] ids = {android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_call, android.R.drawable.ic_menu_camera,
                android.R.drawable.ic_menu_delete, android.R.drawable.ic_menu_edit, android.R.drawable.ic_menu_help};
        for (int id : ids) loop.addImageId(id);
        loop.setHandler(new Handler(Looper.getMainLooper()));
        loop.setDelayStartMillis(0L);
        loop.setActive(false);
        loop.preLoop();
        // Sixty seconds of main-looper time lets the loop's scheduled steps run, after which the
        // view shows a TransitionDrawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(loop.getDrawable() instanceof TransitionDrawable);
    }

    // ---- views, widgets, dialogs, links -------------------------------------------------------

    @Test
    public void theViewsAndWidgetsLayOutInAnActivity() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Attributes come from a set built in code: 4dp thickness and vertical orientation.
        DashedLineView dashes = new DashedLineView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dashThickness, "4dp").addAttribute(R.attr.orientation, "vertical").build());
        // A fixed 10x100 size, so the height assert below has a known value.
        root.addView(dashes, new LinearLayout.LayoutParams(10, 100));
        KHVerticalSeekBar seekBar = new KHVerticalSeekBar(activity);
        root.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 400));
        KHGenericPopupView popupView = new KHGenericPopupView(activity, R.layout.date_picker_dialog);
        root.addView(popupView);
        root.addView(new KHCustomTextView(activity, null));
        root.addView(new KHCustomButtonView(activity, null));
        KHGallery gallery = new KHGallery(activity, null);
        gallery.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, List.of("Fuel", "Park", "Wash")));
        root.addView(gallery, new LinearLayout.LayoutParams(300, 60));
        KHOverlayFrameLayout overlay = new KHOverlayFrameLayout(activity);
        root.addView(overlay, new LinearLayout.LayoutParams(300, 300));
        activity.setContentView(root);
        // Adds a child to the overlay at offset 12,34; its left edge is checked after layout.
        View popup = overlay.addLL(android.R.layout.activity_list_item, 12, 34);
        // Idling runs the pending layout pass, so the sizes below are measured.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(100, dashes.getHeight());
        dashes.draw(new android.graphics.Canvas(Bitmap.createBitmap(10, 100, Bitmap.Config.ARGB_8888)));
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 30, 0);
        // A leftward fling from x=200 to x=20 at -5000 px/s; onFling returns true when the gallery
        // handles it.
        assertTrue(gallery.onFling(down, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 30, 0), -5000, 0));
        assertEquals(3, gallery.getCount());
        assertEquals(400, seekBar.getHeight());
        assertTrue(popupView.getChildAt(0) instanceof DatePicker);
        assertEquals(12, popup.getLeft());
        // dismissAll removes every child the overlay holds.
        overlay.dismissAll();
        assertEquals(0, overlay.getChildCount());
        seekBar.setMax(100);
        // A move to y=100 on the 400-pixel bar with max 100 gives 75, that is (400 - 100) / 400 x
        // 100, so progress counts up from the bottom.
        seekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 100, 0));
        assertEquals(75, seekBar.getProgress());
    }

    @Test
    public void theDialogFragmentsShowAndReportTheDate() {
        List<Date> picked = new ArrayList<>();
        KHDatePickerDialogFragment picker = KHDatePickerDialogFragment.newInstance(null, null, new Date(0), -1, -1);
        // Each date the dialog reports is collected into picked.
        picker.setDatePickListener(picked::add);
        picker.show(activity.getSupportFragmentManager(), "date");
        // A second dialog fragment shown alongside the picker; it is checked at the end.
        KHCustomProgressDialogFragment.newInstance(android.R.layout.simple_list_item_1).show(activity.getSupportFragmentManager(), "wait");
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) picker.getDialog();
        ((DatePicker) dialog.findViewById(R.id.dialog_date_picker)).updateDate(2025, 4, 30);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reported Date is midnight local time on the picked day.
        assertEquals(new java.util.GregorianCalendar(2025, 4, 30).getTime(), picked.get(0));
        // The progress dialog stays visible after the date picker closes.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("wait").isVisible());
    }

    /** A portal service, as a caller writes one. */
    public static class PortalService extends KHBaseInternetService {
    }

    @Test
    public void aPortalServiceIsMadeAndReadsItsPortalDirectory() {
        // Builds and creates the service through Robolectric's lifecycle before reading its full
        // base URL.
        assertEquals("https://www.portal-host.example/khloud/portal/ra/", Robolectric.buildService(PortalService.class).create().get().getFullBaseURL());
    }

    @Test
    public void aShareableLinkCarriesItsParts() {
        // In this link, the desktop destination is percent-encoded while the other parts appear as
        // given, in the order the builder calls set them.
        assertEquals("https://links.fuelstops.example/l?domain=fuelstops&urlScheme=fuelbook&action=coupon&desktopDestination=https%3A%2F%2Ffuelstops.example",
                KHShareableLink.builder().shareLinkBaseURL("https://links.fuelstops.example/l").shareLinkDomain("fuelstops")
                        .shareLinkUrlScheme("fuelbook").actionName("coupon").desktopDestination("https://fuelstops.example").build().toString());
    }
}
