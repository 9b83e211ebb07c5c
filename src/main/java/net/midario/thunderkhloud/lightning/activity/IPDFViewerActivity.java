/*
 * Contract through which the PDF presenter tells its view how many pages the opened document has.
 */
package net.midario.thunderkhloud.lightning.activity;

import net.midario.thunderkhloud.lightning.presenter.IBasePresenterActivity;

public interface IPDFViewerActivity extends IBasePresenterActivity
{
    void setPageCount(int pageCount);
}
