/*
 * Fragment for a single PDF page. It shows a white placeholder in a zoomable image view, then asks
 * its host activity, through Listener, to render the page at screen width. When the PNG file
 * arrives, it replaces the placeholder.
 */
package net.midario.thunderkhloud.lightning.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;

import net.midario.thunderkhloud.R;

public class PDFViewerPage extends Fragment
{
    /**
     * Argument key for the zero-based page index that newInstance sets.
     */
    public static final String PAGE = "page";

    public SubsamplingScaleImageView getImageView()
    {
        return imageView;
    }

    private SubsamplingScaleImageView imageView;
    private Listener mListener;

    public PDFViewerPage()
    {
        super();
    }

    /**
     * The page index goes into the arguments Bundle, so the fragment still has it when it is
     * recreated.
     */
    public static PDFViewerPage newInstance(int pageNum)
    {
        PDFViewerPage fragment = new PDFViewerPage();
        Bundle args = new Bundle();
        args.putInt(PAGE, pageNum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only a host that implements Listener gets render requests; with any other host the page
        // stays white.
        if (context instanceof Listener)
        {
            mListener = (Listener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pdf_page, container, false);
        imageView = view.findViewById(R.id.iv_pdf_page);

        // White placeholder shown until the render callback arrives.
        imageView.setImage(ImageSource.resource(android.R.color.white));

        if (mListener != null)
        {
            // Requests a bitmap as wide as the screen in pixels; the presenter scales the page
            // height to match.
            mListener.getBitmapForPage(getArguments().getInt(PAGE), getContext().getResources().getDisplayMetrics().widthPixels,
                    new PDFViewerActivityPresenter.RenderPageListener()
                    {
                        @Override
                        public void onRenderComplete(File file)
                        {
                            // Swaps the placeholder for the rendered PNG, loaded from its file
                            // URI.
                            imageView.setImage(ImageSource.uri(Uri.fromFile(file)));
                        }
                    });
        }

        return view;
    }

    /**
     * Implemented by the host activity to pass page render requests on to its presenter.
     */
    public interface Listener
    {
        void getBitmapForPage(int page, int width, PDFViewerActivityPresenter.RenderPageListener listener);
    }
}
