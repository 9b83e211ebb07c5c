/*
 * Pager adapter that builds a fresh page fragment for each position, with as many positions as the
 * presenter last reported.
 */
package net.midario.thunderkhloud.lightning.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class PDFViewerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Stays 0 until setPageCount is called, so the pager shows no pages before the PDF opens.
     */
    private int pageCount;

    public void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
    }

    public PDFViewerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        // The position is passed to the fragment as its zero-based PDF page index.
        return PDFViewerPage.newInstance(position);
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }
}
