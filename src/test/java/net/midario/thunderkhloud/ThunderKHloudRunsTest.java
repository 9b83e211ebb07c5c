/*
 * Robolectric tests that run each thunderkhloud component once with real views and the main
 * looper. A shadow replaces the platform PdfProcessor and counts pages by their MediaBox entries,
 * and pdf() writes a file in exactly the form it can read. Each test gets a fresh started
 * activity, and idle() drains queued main-thread work between UI steps. Timber trees planted
 * during a test are removed afterwards, so log-based asserts see only their own test's messages.
 */
package net.midario.thunderkhloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.midario.StandInServer;
import net.midario.thunderkhloud.KHForm.KHFormController;
import net.midario.thunderkhloud.lightning.KHShareableLink;
import net.midario.thunderkhloud.lightning.activity.PDFViewerActivity;
import net.midario.thunderkhloud.lightning.activity.PDFViewerPage;
import net.midario.thunderkhloud.lightning.adapter.BaseRecyclerAdapter;
import net.midario.thunderkhloud.lightning.adapter.MultiSelectRecyclerAdapter;
import net.midario.thunderkhloud.lightning.adapter.ReOrderableKHObjectHelperCallback;
import net.midario.thunderkhloud.lightning.adapter.ReOrderableKHObjectRecyclerAdapter;
import net.midario.thunderkhloud.lightning.adapter.SingleSelectRecyclerAdapter;
import net.midario.thunderkhloud.lightning.adapter.viewholder.BaseRecyclerViewHolder;
import net.midario.thunderkhloud.lightning.adapter.viewholder.SelectableViewHolder;
import net.midario.thunderkhloud.lightning.behaviors.AlphaScrollBehavior;
import net.midario.thunderkhloud.lightning.crashlytics.CrashlyticsTimberTree;
import net.midario.thunderkhloud.lightning.model.KHLoudBaseObjectIdComparator;
import net.midario.thunderkhloud.lightning.model.SortableKHLoudObject;
import net.midario.thunderkhloud.lightning.presenter.BasePresenter;
import net.midario.thunderkhloud.lightning.presenter.IBasePresenterView;
import net.midario.thunderkhloud.lightning.presenter.PresenterManager;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/** One run of each thunderkhloud job no app calls: the PDF viewer, presenters, adapters, form posts, links, behaviours, log tree. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThunderKHloudRunsTest.ShadowPdfProcessor.class)
public class ThunderKHloudRunsTest {

    /** Reads the page boxes of a plain PDF in place of the pdfium library Robolectric lacks; pages render blank. */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class ShadowPdfProcessor {
        /**
         * One {width, height} pair per MediaBox, in file order. The index the viewer asks for is
         * the list index, so a page past the end throws IndexOutOfBoundsException.
         */
        private final List<int[]> pages = new ArrayList<>();

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws java.io.IOException {
            // ISO-8859-1 maps each byte to exactly one char, so any binary bytes survive the
            // decode and the regex sees the file byte for byte.
            String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            // Only boxes with a 0 0 origin and whole-number sizes match; any other box is skipped
            // and its page is not counted. pdf() writes 612 by 792 in this form for every page.
            Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)]").matcher(pdf);
            while (box.find()) pages.add(new int[]{Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2))});
        }

        @Implementation protected int getNumPages() { return pages.size(); }
        @Implementation protected int getPageWidth(int page) { return pages.get(page)[0]; }
        @Implementation protected int getPageHeight(int page) { return pages.get(page)[1]; }
        /**
         * Retain and release keep no count, so the viewer may call them in any order or any number
         * of times.
         */
        @Implementation protected void retainPage(int page) { }
        @Implementation protected void releasePage(int page) { }
        @Implementation protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean b) { }
        @Implementation protected void ensurePdfDestroyed() { }
    }

    /** A PDF of the given number of empty letter-size pages, with its cross-reference table. */
    static byte[] pdf(int pageCount) {
        // Object 1 is the catalog and object 2 is the page tree. Its text is a placeholder until
        // the kid list is known, and pages become objects 3 onward.
        List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>", ""));
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pageCount; i++) {
            // Object numbers start at 1 and the first two are taken, so page i is object i+3. For
            // three pages the kids read "3 0 R 4 0 R 5 0 R ".
            kids.append(i + 3).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>");
        }
        // Index 1 of the list is object 2, the page tree that the catalog points to.
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        // The table covers objects 0 to objects.size(). Entry 0 is the head of the free list, with
        // generation 65535, as the format requires.
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            // The offset is taken before the object is appended, so it points at "N 0 obj". Each
            // char is one byte here, so the string length is the byte offset; the 9-byte header
            // puts object 1 at 0000000009.
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj ").append(objects.get(i)).append(" endobj\n");
        }
        // startxref must give the byte offset of the "xref" keyword, which is where the table is
        // appended next.
        int start = out.length();
        // /Size counts the table's entries, the objects plus the free entry. For pdf(3) that is 5
        // objects, so Size is 6.
        out.append(xref).append("trailer << /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        // Encoding with the same one-byte charset keeps the recorded offsets true in the bytes
        // written.
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * JUnit makes a new instance for each test, so every test gets its own started activity. It
     * supplies the context, the files directory and the content view for the lists.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * As a class rule, the server is set up once before the first test and torn down after the
     * last, so it is up for every test here.
     */
    @ClassRule
    public static final StandInServer SERVER = new StandInServer();

    @After
    public void uprootTrees() {
        // Timber's planted trees are global. Without this, the trees planted by the form and
        // behaviour tests would keep collecting logs in later tests.
        Timber.uprootAll();
    }

    private static void idle() {
        // Runs the main-looper tasks queued so far, such as layout and fragment transactions;
        // posted UI work only happens when a test calls this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theViewerShowsEachPageOfAPdf() throws Exception {
        File manual = new File(activity.getFilesDir(), "manual.pdf");
        // The file has to exist before the activity starts, because the viewer opens the path from
        // the FILE_LOCATION extra as it is set up.
        Files.write(manual.toPath(), pdf(3));
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, new Intent(activity, PDFViewerActivity.class)
                .putExtra(PDFViewerActivity.FILE_LOCATION, manual.getPath())).setup().get();
        idle();
        androidx.viewpager.widget.ViewPager pager = viewer.findViewById(R.id.pager);
        // Three pages come from the shadow's getNumPages, which counted the three MediaBoxes that
        // pdf(3) wrote.
        assertEquals(3, pager.getAdapter().getCount());
        // After setup, the first page must already be saved as a PNG named after the file plus
        // "_0".
        assertTrue(new File(viewer.getFilesDir(), "manual.pdf_0.png").exists());
        PDFViewerPage first = (PDFViewerPage) viewer.getSupportFragmentManager().getFragments().get(0);
        // Polls every 20 ms for up to 10 seconds, idling the looper each time, until getSWidth
        // turns positive. If it never does, the assert below fails.
        for (long end = System.currentTimeMillis() + 10_000; first.getImageView().getSWidth() <= 0 && System.currentTimeMillis() < end; Thread.sleep(20))
            idle();
        // The first page's getSWidth must equal the display width in pixels.
        assertEquals(viewer.getResources().getDisplayMetrics().widthPixels, first.getImageView().getSWidth());
        // Selecting index 2 and then idling is what must produce the PNG for the last page.
        pager.setCurrentItem(2);
        idle();
        assertTrue(new File(viewer.getFilesDir(), "manual.pdf_2.png").exists());
    }

    // ---- presenters ---------------------------------------------------------------------------

    public static class Item extends SortableKHLoudObject {
        /**
         * Package-visible, so the presenter test can change the name directly after setModel.
         */
        String name;
        int sortPosition;

        Item(long id, String name, int sortPosition) {
            // id is an inherited field, and the id comparator used by the adapters sorts on it.
            this.id = id;
            this.name = name;
            this.sortPosition = sortPosition;
        }

        public String getDisplayName() { return name; }
        public int getSortPosition() { return sortPosition; }
        public void setSortPosition(int sortPosition) { this.sortPosition = sortPosition; }
    }

    static class ItemPresenter extends BasePresenter<Item, IBasePresenterView> {
        protected void updateView() { }
        /**
         * Reports whether the model differs from the state taken at setModel, with no view fields
         * to read.
         */
        public boolean updateModelFromView() { return hasModelChanged(); }
        public void saveModelChanges() { endView(); }
        /**
         * objectForPOST holds only the changed fields. Its text is the JSON that the assert
         * compares.
         */
        String change() { return objectForPOST.toString(); }
    }

    @Test
    public void aPresenterSendsChangedFieldsAndEndsItsViewOnce() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of every method called on the view. getContext returns
        // the activity and every other method returns null.
        IBasePresenterView view = (IBasePresenterView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IBasePresenterView.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getName().equals("getContext") ? activity : null;
                });
        ItemPresenter presenter = new ItemPresenter();
        Item item = new Item(7, "Tire check", 1);
        // setModel must come before the edit, so the presenter has the original values to compare
        // against.
        presenter.setModel(item);
        item.name = "Tire and brake check";
        assertTrue(presenter.updateModelFromView());
        // id and sortPosition did not change, so only name appears in the change.
        assertEquals("{\"name\":\"Tire and brake check\"}", presenter.change());

        presenter.saveModelChanges();
        // No view was bound when saveModelChanges ran, so dismissProgressDialog and endView are
        // only delivered once a view binds, in that order.
        presenter.bindView(view);
        assertEquals(List.of("dismissProgressDialog", "endView"), calls);
        presenter.unbindView();
        presenter.bindView(view);
        // Binding the view again delivers nothing new, so the end reaches the view only once.
        assertEquals(List.of("dismissProgressDialog", "endView"), calls);

        Bundle state = new Bundle();
        PresenterManager.getInstance().savePresenter(presenter, state, "item");
        // Restoring from the same Bundle and key must give back the very instance that was saved.
        assertSame(presenter, PresenterManager.getInstance().restorePresenter(state, "item"));
    }

    // ---- adapters -----------------------------------------------------------------------------

    /** A row of a label and one more view. */
    private static LinearLayout row(ViewGroup parent, View end) {
        // The label is always child 0 and the extra view child 1; the holders' getters read by
        // those indexes, so the order of the two addView calls matters.
        LinearLayout row = new LinearLayout(parent.getContext());
        row.addView(new TextView(parent.getContext()));
        row.addView(end);
        return row;
    }

    static class CheckRow extends SelectableViewHolder {
        CheckRow(ViewGroup parent) { super(row(parent, new CheckBox(parent.getContext()))); }
        public TextView getLabel() { return (TextView) ((ViewGroup) itemView).getChildAt(0); }
        public CheckBox getIsChecked() { return (CheckBox) ((ViewGroup) itemView).getChildAt(1); }
    }

    static class LabelRow extends BaseRecyclerViewHolder {
        LabelRow(ViewGroup parent) { super(row(parent, new ImageView(parent.getContext()))); }
        public TextView getLabel() { return (TextView) ((ViewGroup) itemView).getChildAt(0); }
        public ImageView getAction() { return (ImageView) ((ViewGroup) itemView).getChildAt(1); }
    }

    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        // Each call makes a new list and sets it as the activity's content, replacing the previous
        // one. Idling runs its layout, before which findViewHolderForAdapterPosition returns null.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        idle();
        return list;
    }

    private static List<Item> items() {
        // The ids are given out of order, 3, 1, 2, so the asserts show the adapters sort by id
        // rather than keep the insertion order.
        return List.of(new Item(3, "Wash", 3), new Item(1, "Fuel", 1), new Item(2, "Park", 2));
    }

    private static void tapLabel(RecyclerView list, int position) {
        ((CheckRow) list.findViewHolderForAdapterPosition(position)).getLabel().performClick();
        idle();
    }

    @Test
    public void theAdaptersListSelectAndReorderTheirObjects() {
        MultiSelectRecyclerAdapter<Item, CheckRow> multi = new MultiSelectRecyclerAdapter<Item, CheckRow>(Item.class, new KHLoudBaseObjectIdComparator<Item>()) {
            public CheckRow onCreateViewHolder(ViewGroup parent, int viewType) { return new CheckRow(parent); }
        };
        multi.edit().add(items()).commit();
        RecyclerView list = list(multi);
        // Sorted by id, Fuel (id 1) is at position 0, Park at 1 and Wash at 2.
        assertEquals("Fuel", ((CheckRow) list.findViewHolderForAdapterPosition(0)).getLabel().getText().toString());
        tapLabel(list, 0);
        tapLabel(list, 2);
        // Tapping positions 0 and 2 selects Fuel and Wash, which gives ids 1 and 3 in position
        // order.
        assertEquals(List.of(1L, 3L), multi.getSelectedIds());

        SingleSelectRecyclerAdapter<Item, CheckRow> single = new SingleSelectRecyclerAdapter<Item, CheckRow>(Item.class, new KHLoudBaseObjectIdComparator<Item>()) {
            public CheckRow onCreateViewHolder(ViewGroup parent, int viewType) { return new CheckRow(parent); }
        };
        single.edit().add(items()).commit();
        list = list(single);
        tapLabel(list, 0);
        tapLabel(list, 1);
        // Position 1 is Park. Tapping it after Fuel must leave Park as the only selection.
        assertEquals("Park", single.getSelectedObject().getDisplayName());

        List<Integer> clicked = new ArrayList<>();
        BaseRecyclerAdapter<Item, LabelRow> plain = new BaseRecyclerAdapter<Item, LabelRow>(Item.class, new KHLoudBaseObjectIdComparator<Item>()) {
            public LabelRow onCreateViewHolder(ViewGroup parent, int viewType) { return new LabelRow(parent); }
            // Records the position each click reports. A tap on the action view of row 1 must
            // arrive here as 1.
            protected void onItemClick(int position) { clicked.add(position); }
        };
        plain.edit().add(items()).commit();
        ((LabelRow) list(plain).findViewHolderForAdapterPosition(1)).getAction().performClick();
        assertEquals(List.of(1), clicked);

        // No comparator is given. The expected order below only holds if the list starts by sort
        // position: Fuel 1, Park 2, Wash 3.
        ReOrderableKHObjectRecyclerAdapter<Item, LabelRow> ordered = new ReOrderableKHObjectRecyclerAdapter<Item, LabelRow>(Item.class) {
            public LabelRow onCreateViewHolder(ViewGroup parent, int viewType) { return new LabelRow(parent); }
            public void onBindViewHolder(LabelRow holder, int position) { holder.setLabel(getItem(position).getDisplayName()); }
        };
        ordered.edit().add(items()).commit();
        list = list(ordered);
        // onMove is called directly, with no drag gesture. Moving index 1 (Park) onto index 2
        // gives Fuel, Wash, Park, and the sort positions are renumbered 1 to 3.
        new ReOrderableKHObjectHelperCallback(ordered).onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(2));
        List<String> order = new ArrayList<>();
        for (Item item : ordered.getObjects()) order.add(item.getSortPosition() + " " + item.getDisplayName());
        assertEquals(List.of("1 Fuel", "2 Wash", "3 Park"), order);
        // Rows may be dragged up and down only; the swipe flags are 0.
        assertTrue(new ReOrderableKHObjectHelperCallback(ordered).getMovementFlags(list, list.findViewHolderForAdapterPosition(0))
                == ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0));
    }

    // ---- form posts, links, behaviours, log tree ----------------------------------------------

    @Test
    public void aFormIsPostedToTheFormEndpoint() throws Exception {
        // Synchronized because the planted tree can receive messages on another thread while this
        // thread polls the list.
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        Timber.plant(new Timber.Tree() {
            protected void log(int priority, String tag, String message, Throwable t) { log.add(message); }
        });
        new KHFormController(activity).postData(Map.of("name", "Pat Driver", "topic", "Parking"));
        // Polls every 50 ms for up to 20 seconds until the joined log holds "<-- END HTTP", the
        // line that closes the logged exchange.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !String.join("\n", log).contains("<-- END HTTP"); )
            Thread.sleep(50);
        String exchange = String.join("\n", log);
        // The exchange text is the failure message, so a miss shows everything that was logged.
        assertTrue(exchange, exchange.contains("<-- 201") && exchange.contains("khf-apikey: none"));
        // Without DOTALL, .* stops at line ends, so the name and a numeric id must be on the same
        // logged line, with the name first.
        assertTrue(exchange, Pattern.compile("\"name\":\"Pat Driver\".*\"id\":\\d+").matcher(exchange).find());
    }

    @Test
    public void aShareableLinkStartsAtTheDefaultTrackingBase() {
        // No base is set on the builder, so the default base comes first. The parameters follow in
        // the order domain, urlScheme, title, and the spaces in the title are encoded as +.
        assertEquals("http://links.example/mobileLink?domain=fuelstops&urlScheme=fuelbook&title=Open+in+Fuelbook",
                KHShareableLink.builder().shareLinkDomain("fuelstops").shareLinkUrlScheme("fuelbook").mobileLinkTitle("Open in Fuelbook").build().toString());
    }

    @Test
    public void theBehaviourFadesWithItsDependencyAndTheTreeReportsWarnings() {
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        View header = new View(activity), child = new View(activity);
        header.setId(View.generateViewId());
        // layout gives the header its 100 px height without a parent layout pass.
        header.layout(0, 0, 100, 100);
        header.setTranslationY(50);
        AlphaScrollBehavior behavior = new AlphaScrollBehavior(activity, null);
        behavior.setIdOfDependency(header.getId());
        assertTrue(behavior.layoutDependsOn(parent, child, header));
        behavior.onDependentViewChanged(parent, child, header);
        // A 50 px shift on a dependency 100 px high must give the child an alpha of 0.5.
        assertEquals(0.5f, child.getAlpha(), 0.001f);

        Timber.plant(new CrashlyticsTimberTree());
        // This debug message must not be reported; the expected list holds only entries for the
        // warning.
        Timber.d("route drawn");
        Timber.w("no parking data");
        List<String> reported = new ArrayList<>();
        // Each entry is the log message plus the throwable's message, when there is one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) reported.add(item.msg + (item.throwable == null ? "" : " " + item.throwable.getMessage()));
        // The warning gives priority 5 (Log.WARN), a null tag, its message, and then an exception
        // entry. The Crashlytics class logs that with Log.w(tag, throwable), which leaves msg
        // null, hence "null no parking data".
        assertEquals(List.of("priority=5", "tag=null", "message=no parking data", "null no parking data"), reported);
    }
}
