/*
 * Opens the model's file with Android's PdfRenderer when its display name ends in ".pdf", and
 * reports the page count to the view. Page requests go into a FIFO queue keyed by page number, and
 * only one request is posted to a Handler at a time. When a render finishes it starts the next
 * one. Each rendered page is scaled to the requested width, saved as a PNG in the app's files
 * directory, and passed to the request's listener. saveModelChanges closes the renderer and its
 * descriptor.
 */
package net.midario.thunderkhloud.lightning.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import net.midario.thunderkhloud.lightning.model.KHFileWrapper;
import net.midario.thunderkhloud.lightning.presenter.BasePresenter;

import timber.log.Timber;

public class PDFViewerActivityPresenter extends BasePresenter<KHFileWrapper, IPDFViewerActivity>
{
    /**
     * Both stay null if opening fails, and saveModelChanges null-checks them before closing.
     */
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor fileDescriptor;
    private int pageCount;

    // rendering
    private LinkedList<PageRenderRunnable> pageRenderQueue = new LinkedList<>();
    /**
     * Number of posted but unfinished renders; handleQueueScheduling keeps this at 0 or 1.
     */
    private int pagesRendering = 0;
    private String fileName;

    @Override
    protected void updateView()
    {
        // Extension detection: for "a/report.PDF" the '.' comes after the last '/', giving "PDF",
        // which matches after lowercasing; for "x.d/file" the dot comes earlier, so ext stays
        // empty and nothing opens.
        int index = model.getDisplayName().lastIndexOf('.');
        String ext = "";

        if (index > Math.max(model.getDisplayName().lastIndexOf('/'), model.getDisplayName().lastIndexOf('\\')))
        {
            ext = model.getDisplayName().substring(index + 1);
        }

        if (ext.length() > 0 && ext.toLowerCase().equals("pdf"))
        {
            try
            {
                this.fileName = model.getFile().getName();
                // Backslashes are normalised to '/' so that any path prefix is cut off; the result
                // prefixes the cached PNG names.
                int start = this.fileName.replaceAll("\\\\", "/").lastIndexOf("/");
                if (start >= 0)
                {
                    this.fileName = this.fileName.substring(start + 1);
                }
                // The descriptor is kept in a field so saveModelChanges can close it after the
                // renderer.
                fileDescriptor = ParcelFileDescriptor.open(model.getFile(), ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(fileDescriptor);
                pageCount = pdfRenderer.getPageCount();

                view().setPageCount(pageCount);
            }
            catch (Exception e)
            {
                // Open failures are only logged; pdfRenderer stays null, so later renders would
                // throw.
                Timber.e(e);
            }
        }
    }

    public void renderPage(int page, int width, RenderPageListener listener)
    {
        // Equality compares only the page number, so contains and indexOf find an earlier request
        // for the same page whatever its width.
        PageRenderRunnable runnable = new PageRenderRunnable(page, width, listener);

        // add it to the back of the rendering queue
        if (!pageRenderQueue.contains(runnable))
        {
            pageRenderQueue.add(runnable);
        }
        // if already in queue, add most recent listener of page
        else
        {
            // A duplicate page keeps its queue slot and original width; only the newest listener
            // will be called back.
            pageRenderQueue.get(pageRenderQueue.indexOf(runnable)).setListener(listener);
        }

        // Tries to start a render at once, which does nothing while another one is running.
        handleQueueScheduling();
    }

    /**
     * Removes only the first queued entry for that page; a request already polled and posted still
     * runs.
     */
    public void cancelRenderPage(int page)
    {
        for (int i = 0; i < pageRenderQueue.size(); i++)
        {
            if (pageRenderQueue.get(i).page == page)
            {
                pageRenderQueue.remove(i);
                break;
            }
        }
    }

    private void handleQueueScheduling()
    {
        // Checking for zero in-flight renders is what makes pages render one after another in
        // request order.
        if (pagesRendering == 0 && !pageRenderQueue.isEmpty())
        {
            pagesRendering++;
            // poll takes the head of the queue; the Handler binds to the calling thread's Looper,
            // so run happens later on that thread.
            new Handler().post(pageRenderQueue.poll());
        }
    }

    @Override
    public void saveModelChanges()
    {
        // not saving anything, but should close down those file descriptors
        if (pdfRenderer != null)
        {
            // The renderer is closed before the descriptor it reads from.
            pdfRenderer.close();
        }
        try
        {
            if (fileDescriptor != null)
            {
                fileDescriptor.close();
            }
        }
        catch (IOException e)
        {
            Timber.e(e);
        }
    }

    @Override
    public boolean updateModelFromView()
    {
        // Viewing changes nothing, so there is never anything to copy back into the model.
        return false;
    }

    public interface RenderPageListener
    {
        void onRenderComplete(File file);
    }

    private class PageRenderRunnable implements Runnable
    {
        int page;
        /**
         * Stored as double so width / pdfPage.getWidth() divides in floating point: 1080 / 612
         * gives about 1.765, so a 612x792 page becomes a 1080x1397 bitmap.
         */
        double width;
        RenderPageListener listener;

        public void setListener(RenderPageListener listener)
        {
            this.listener = listener;
        }

        public PageRenderRunnable(int page, int width, RenderPageListener listener)
        {
            this.page = page;
            this.width = width;
            this.listener = listener;
        }

        @Override
        public void run()
        {
            PdfRenderer.Page pdfPage = pdfRenderer.openPage(page);

            double scale = width / pdfPage.getWidth();
            Bitmap img = Bitmap.createBitmap((int) (pdfPage.getWidth() * scale), (int) (pdfPage.getHeight() * scale),
                    Bitmap.Config.ARGB_8888);
            // A new bitmap is fully transparent, so it is filled white first; otherwise
            // transparent page areas would not show as white paper.
            img.eraseColor(Color.WHITE);
            pdfPage.render(img, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            FileOutputStream out = null;
            try
            {
                // Rendering the same page again overwrites the same "<fileName>_<page>.png" file.
                File file = new File(view().getContext().getFilesDir(), (fileName + "_" + Integer.toString(page) + ".png"));
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality argument has no effect.
                img.compress(Bitmap.CompressFormat.PNG, 100, out);
                // The listener is called only after the PNG has been fully written.
                if (listener != null)
                {
                    listener.onRenderComplete(file);
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (out != null)
                    {
                        out.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            img.recycle();

            pdfPage.close();
            // Decrementing before scheduling lets the next queued page start, so the queue drains
            // one page after another.
            pagesRendering--;
            handleQueueScheduling();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof PageRenderRunnable)
            {
                // Only the page number counts, which is what lets renderPage merge duplicate
                // requests.
                return this.page == ((PageRenderRunnable) obj).page;
            }
            return false;
        }

    }
}
