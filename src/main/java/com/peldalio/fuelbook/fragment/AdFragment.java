/*
 * Base for fragments that show an announcement ad. Subclasses call bindAdUI with their root view
 * to cache the four ad views, and updateAdView then reads the last stored announcement from
 * AnnouncementController and picks a large banner, a small banner image or a text-only ad. When
 * something is shown, it records an impression, tags the slider with the announcement and attaches
 * the host ServiceActivity's click listener; otherwise it hides the slider. onResume asks the host
 * to refresh the ad, so the host activity must be a ServiceActivity.
 */
package com.peldalio.fuelbook.fragment;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbook.ServiceActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.customui.AdSliderWidget;
import com.peldalio.fuelbookshared.controller.AnnouncementController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.squareup.picasso.Picasso;

public class AdFragment extends FBBaseFragment {

    private AdSliderWidget _fuelAd;
    private TextView _adText;
    private ImageView _adBannerImage;
    private RelativeLayout _textLayout;

    /**
     * Returns true only if all four views exist in the given root; the fields are assigned even
     * when some lookups return null.
     */
    protected boolean bindAdUI(View root)
    {
        _fuelAd = (AdSliderWidget)root.findViewById(R.id.adview);
        _adText = (TextView)root.findViewById(R.id.ad_textview);
        _adBannerImage = (ImageView)root.findViewById(R.id.ad_banner_imageview);
        _textLayout = (RelativeLayout)root.findViewById(R.id.ad_text_layout);
        return _fuelAd != null  && _adText != null  && _adBannerImage != null && _textLayout != null;
    }

    private void changeVisibilityIfNotNull(View view, int visibilityConstant) {

        if (view != null) {
            view.setVisibility(visibilityConstant);
        }
    }

    /**
     * If the views are not bound yet, it tries to bind from getView and calls itself again only on
     * success. That call cannot loop, because a successful bind leaves all four fields non-null.
     * With no view, it returns without changing anything.
     */
    public void updateAdView(){

        if(_fuelAd == null || _adText == null
                || _adBannerImage == null || _textLayout == null) {

            if (getView() != null && bindAdUI(getView())) {

                updateAdView();
                return;
            }
            else {

                return;
            }
        }

        // Case order: a non-empty large banner URL wins, then a non-empty small banner URL, then
        // the announcement name as centred text. For example, with the large URL empty and the
        // small URL set but no stored image, the banner is cleared and shouldShowAd ends false.
        boolean shouldShowAd = false;
        AnnouncementController.StoredAnnouncement adData = AnnouncementController.getLastAnnouncement();
        if(adData != null) {

            String largeBannerUrl = adData.getBannerLargeUrl();
            if(largeBannerUrl != null && !largeBannerUrl.equals("")) {

                // The large banner is shown only when AnnouncementController already holds an
                // image for that URL; Picasso then loads it by URL into the banner view. Otherwise
                // shouldShowAd stays false and the views are left untouched.
                if (getContext() != null && AnnouncementController.getImageForUrl(largeBannerUrl) != null) {

                    shouldShowAd = true;
                    Picasso.with(AdFragment.this.getContext()).load(largeBannerUrl).into(_adBannerImage);
                    _adBannerImage.setVisibility(View.VISIBLE);
                    _textLayout.setVisibility(View.INVISIBLE);
                }
            }
            else {

                String bannerLeft = adData.getBannerUrl();
                if(bannerLeft != null && !bannerLeft.equals(""))
                {
                    shouldShowAd = true;
                    _adBannerImage.setVisibility(View.VISIBLE);
                    _textLayout.setVisibility(View.INVISIBLE);

                    // The old drawable's callback is cleared before the swap, so the old drawable
                    // stops referring to this view.
                    Drawable old = _adBannerImage.getDrawable();
                    if(old != null) {
                        _adBannerImage.setImageDrawable(null);
                        old.setCallback(null);
                    }

                    Drawable image = AnnouncementController.getImageForUrl(bannerLeft);
                    _adBannerImage.setImageDrawable(image);
                    shouldShowAd = image != null;
                }
                else
                {
                    _adBannerImage.setVisibility(View.GONE);
                    _textLayout.setVisibility(View.VISIBLE);
                    _adText.setGravity(Gravity.CENTER);
                    String adText = adData.getName();
                    if (adText != null && !adText.equals("")) {

                        shouldShowAd = true;
                        _adText.setText(adData.getName());
                    }
                    else {

                        shouldShowAd = false;
                    }
                }
            }
        }

        // Expiry overrides every branch above.
        if(adData != null && adData.isExpired()) {

            shouldShowAd = false;
        }

        if(shouldShowAd) {

            // adData is non-null here, because shouldShowAd can only become true inside the adData
            // branch.
            TMWebService.performAnnouncementImpressionHit(getActivity(), adData.getId(), FuelbookApplicationType.NORMAL);
            // The slider's tag carries the announcement that was shown.
            _fuelAd.setTag(adData);
            if(getActivity() != null) {
                _fuelAd.setOnClickListener(((ServiceActivity)getActivity())._announcementListener);
            }
            _fuelAd.showAd();
        }
        else {
            _fuelAd.hideAd();
        }
    }

    public void hideAd() {
        if (_fuelAd != null) {
            _fuelAd.hideAd();
        }
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	((ServiceActivity)getActivity()).updateAdView();
    	
    }
}
