/*
 * Full-screen PDF viewer that shows one fragment per page in a vertical pager. The presenter opens
 * the file named by the FILE_LOCATION intent extra and sets the adapter's page count. Each page
 * fragment then asks this activity for its bitmap, and the activity passes the request on to the
 * presenter's render queue. The adapter is created on whichever of onCreate or setPageCount runs
 * first, and both use that same instance.
 */
package net.midario.thunderkhloud.lightning.activity;

import android.os.Bundle;

import java.io.File;

import net.midario.thunderkhloud.R;
import net.midario.thunderkhloud.lightning.model.KHFileWrapper;
import net.midario.thunderkhloud.lightning.presenter.PresenterActivity;
import net.midario.thunderkhloud.lightning.view.VerticalViewPager;

public class PDFViewerActivity extends PresenterActivity<PDFViewerActivityPresenter>
implements IPDFViewerActivity, PDFViewerPage.Listener
{
    public static final String FILE_LOCATION = "fileLocation";

    private PDFViewerAdapter adapter;

    public PDFViewerActivity()
    {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfviewer);

        // setPageCount may already have created the adapter, so only build one if it is still
        // missing.
        if (adapter == null)
        {
            adapter = new PDFViewerAdapter(getSupportFragmentManager());
        }

        VerticalViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
    }

    @Override
    protected void createPresenter()
    {
        presenter = new PDFViewerActivityPresenter();
        // The intent must carry FILE_LOCATION, because new File(null) throws a
        // NullPointerException.
        KHFileWrapper model = new KHFileWrapper(new File(getIntent().getStringExtra(FILE_LOCATION)));
        presenter.setModel(model);
    }

    @Override
    public void setPageCount(int pageCount)
    {
        // The presenter can report the count before onCreate has built the adapter, so it is
        // created here too.
        if (adapter == null)
        {
            adapter = new PDFViewerAdapter(getSupportFragmentManager());
        }
        adapter.setPageCount(pageCount);
        // The pager only calls getCount again after this notification, so without it pages would
        // not appear.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void getBitmapForPage(final int page, final int width, PDFViewerActivityPresenter.RenderPageListener listener)
    {
        // Requests go to the presenter's queue, which renders one page at a time and later calls
        // the listener with the PNG file.
        presenter.renderPage(page, width, listener);
    }
}
