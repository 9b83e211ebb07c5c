/*
 * Shows announcements for this activity. A click listener reads the StoredAnnouncement kept in a
 * view's tag and records a hit with TMWebService. It then either opens the announcement's touch
 * URL in a browser or builds a full-height dialog that shows text, or an image with contact
 * actions. New announcements arrive from the shared AnnouncementHelper listener and, in
 * white-label builds, from a QuickFuel broadcast, and both routes end in updateAdView or hideAd on
 * the UI thread. Both sources are attached in onStart and detached in onStop, so announcements are
 * only taken in while the activity is started.
 */
package com.peldalio.fuelbook;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.AnnouncementHelper;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbookshared.controller.AnnouncementController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMAnnouncement;
import com.peldalio.quickfuel.service.QFAnnouncementService;

import net.midario.apispecific.GingerBread;
import net.midario.khtoolbox.utility.KHImageCache;

public class ServiceActivity extends LocationAwareActivity implements AnnouncementHelper.OnAnnouncementRetrievedListener {

    /**
     * Click handler for any view whose tag holds an AnnouncementController.StoredAnnouncement; any
     * other tag makes the cast throw ClassCastException. Every click first sends a plain hit. A
     * contact action chosen inside the dialog later sends a second hit that carries a click type.
     */
    public View.OnClickListener _announcementListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SoundHelper.playPopup(ServiceActivity.this);
            final AnnouncementController.StoredAnnouncement announcement = (AnnouncementController.StoredAnnouncement) view.getTag();

            TMWebService.performAnnouncementHit(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL);

            // The browser path needs both the opens-to-browser flag and a non-empty touch URL.
            // Without the flag, an announcement that has a URL is still shown in the dialog, where
            // the URL becomes a contact option.
            if (announcement.opensToBrowser() && !announcement.getTouchUrl().equals("")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(announcement.getTouchUrl()));
                startActivity(i);
            } else {
                final Dialog dialog = new Dialog(ServiceActivity.this, R.style.FullHeightDialog);
                final ImageView promoImage;
                final View touchToClose;

                // An empty image URL means a text-only announcement
                if (announcement.getImageUrl() == null || announcement.getImageUrl().length() <= 0) {
                    // Null here marks the text layout. All contact wiring below runs only when
                    // promoImage is set, so a text announcement gets no tap actions.
                    promoImage = null;
                    touchToClose = null;

                    dialog.setContentView(R.layout.text_announcement_popup);

                    TextView expDate = dialog.findViewById(R.id.announcement_expiration_date);
                    expDate.setText(announcement.getDateString());
                    expDate.setTextColor(Color.BLACK);

                    TextView posted = dialog.findViewById(R.id.announcement_posted);
                    posted.setText(announcement.getPostedDateString());
                    posted.setTextColor(Color.BLACK);

                    TextView details = dialog.findViewById(R.id.announcement_details);
                    details.setText(announcement.getDetails());
                    details.setTextColor(Color.BLACK);

                    GingerBread.turnOffScrollFade(dialog.findViewById(R.id.announcement_scrollview));
                } else {
                    dialog.setContentView(R.layout.img_announcement_popup);
                    promoImage = (ImageView) dialog.findViewById(R.id.promo_image);
                    touchToClose = dialog.findViewById(R.id.touch_to_close);
                    // Prefers the drawable AnnouncementController already holds for this URL and
                    // falls back to KHImageCache. If both give null, setImageDrawable(null) leaves
                    // the image view empty.
                    Drawable img = AnnouncementController.getImageForUrl(announcement.getImageUrl());
                    if (img != null) {
                        promoImage.setImageDrawable(img);
                    } else {
                        img = KHImageCache.retrieveDrawableForUrl(announcement.getImageUrl());
                        promoImage.setImageDrawable(img);
                    }
                }

                // A layout may lack the web button, which is why every place that hides it checks
                // for null first.
                ImageButton gotoWeb = (ImageButton) dialog.findViewById(R.id.gotoweb);

                final String uriS = announcement.getTouchUrl();
                final String phone = announcement.getPhoneNumber();

                final String email = announcement.getEmail();
                final String[] emailRecipients;

                // The address is wrapped in a one-element array because Intent.EXTRA_EMAIL takes a
                // String array; null here means there is no email option.
                if (email == null || email.length() <= 0) {
                    emailRecipients = null;
                } else {
                    emailRecipients = new String[] {email};
                }

                if (promoImage != null) {
                    final boolean urlPresent;

                    if (uriS != null && uriS.length() > 0) {
                        urlPresent = true;
                    } else {
                        urlPresent = false;
                    }

                    final boolean hasPhoneNumber = (phone != null && phone.length() > 0);
                    final boolean hasEmail = (emailRecipients != null);

                    if (urlPresent) {
                        promoImage.setTag(uriS);
                    }

                    // Exactly one contact option: open it directly; several: offer a menu
                    if (urlPresent ^ hasPhoneNumber ^ hasEmail && (!urlPresent || !hasPhoneNumber || !hasEmail)) {
                        // The XOR of three flags is true when one or three options exist, and the
                        // second clause removes the all-three case. For example, URL and phone
                        // only gives true^true^false = false, so the menu branch runs; phone only
                        // gives true and lands here.
                        final Intent intent;
                        if (urlPresent) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriS));
                        } else if (hasPhoneNumber) {
                            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
                        } else {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/html");
                            intent.putExtra(Intent.EXTRA_EMAIL, emailRecipients);
                        }

                        // The intent is built once and reused on every tap. Exactly one flag is
                        // true in this branch, so the click type reported after startActivity
                        // always matches the intent that was started, even though the two
                        // if-chains test the flags in different orders.
                        promoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.getContext().startActivity(intent);

                                if (urlPresent) {
                                    TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.url);
                                } else if (hasEmail) {
                                    TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.email);
                                } else {
                                    TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.phone);
                                }
                            }
                        });
                    } else if (!urlPresent && !hasPhoneNumber && !hasEmail) {
                        // With no contact option, the image gets no click listener and the web
                        // button is hidden.
                        if (gotoWeb != null) {
                            gotoWeb.setVisibility(View.GONE);
                        }
                    } else {
                        // With two or three options, each tap builds a fresh PopupMenu anchored on
                        // the touch-to-close view and lists only the options that are present.
                        promoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PopupMenu menu = new PopupMenu(ServiceActivity.this, touchToClose);

                                if (urlPresent) {
                                    menu.getMenu().add("Go To Website");
                                }
                                if (hasEmail) {
                                    menu.getMenu().add("Send Email");
                                }
                                if (hasPhoneNumber) {
                                    menu.getMenu().add("Call Phone");
                                }

                                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        // Items are told apart by their title text, so the strings
                                        // passed to add() above must match these case labels
                                        // exactly; a changed title would make that item do
                                        // nothing.
                                        switch (menuItem.getTitle().toString()) {
                                            case "Go To Website":
                                                TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.url);
                                                Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriS));
                                                ServiceActivity.this.startActivity(webBrowserIntent);
                                                break;
                                            case "Call Phone":
                                                TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.phone);
                                                Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
                                                promoImage.getContext().startActivity(dialerIntent);
                                                break;
                                            case "Send Email":
                                                TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.email);
                                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                                emailIntent.setType("text/html");
                                                emailIntent.putExtra(Intent.EXTRA_EMAIL, emailRecipients);
                                                ServiceActivity.this.startActivity(emailIntent);
                                                break;
                                        }

                                        // Returning false reports the item click as not consumed;
                                        // the chosen hit and activity have already been started by
                                        // this point.
                                        return false;
                                    }
                                });

                                menu.show();
                            }
                        });
                    }
                } else {
                    // Text layout: there is nothing to wire, so only the web button is hidden when
                    // it exists.
                    if (gotoWeb != null) {
                        gotoWeb.setVisibility(View.GONE);
                    }
                }

                TextView headline = (TextView) dialog.findViewById(R.id.title_bar);
                headline.setText(announcement.getName());

                RelativeLayout full = (RelativeLayout) dialog.findViewById(R.id.baseDialog);
                // A tap anywhere on the base layout closes the dialog. A promo image that has its
                // own click listener consumes its taps, so they do not reach this listener.
                full.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show();
            }
        }
    };

    /**
     * The QuickFuel build's announcement service broadcasts what it fetched (or CLEAR_ADS); it goes
     * to the same ad hooks as the helper's announcements.
     */
    private final BroadcastReceiver _qfAnnouncementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("CLEAR_ADS", false)) {
                hideAd();
                return;
            }
            // Each extra name is this prefix plus a field name, and the sender must use the same
            // keys. Missing long extras default to -1 and a missing browser flag defaults to
            // false.
            String key = "com.peldalio.fuelbook.model.TMAnnouncement.";
            AnnouncementController.setStoredAnnouncement(intent.getStringExtra(key + "name"), intent.getStringExtra(key + "details"),
                    intent.getStringExtra(key + "imageurl"), intent.getStringExtra(key + "touchurl"),
                    intent.getLongExtra(key + "timechanged", -1), intent.getLongExtra(key + "timeexpires", -1),
                    intent.getStringExtra(key + "type"), intent.getStringExtra(key + "id"), intent.getStringExtra(key + "bannerurl"),
                    intent.getStringExtra(key + "bannerLargeUrl"), intent.getBooleanExtra(key + "openstobrowser", false), null, null);
            // onReceive runs on the main thread for a receiver registered without a handler, so
            // the view update needs no runOnUiThread here.
            updateAdView();
        }
    };

    @Override
    public void onAnnouncementRetrieved(TMAnnouncement arg) {
        // Posts to the UI thread so updateAdView can touch views whatever thread the helper calls
        // back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateAdView();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        AnnouncementHelper.Companion.getInstance().addOnAnnouncementRetrievedListener(this);
        if (isWhiteLabel()) {
            // Only white-label builds listen for the QuickFuel broadcast and start its service.
            // The receiver is registered before enqueueWork, so a result broadcast sent right away
            // is not missed.
            IntentFilter filter = new IntentFilter(QFAnnouncementService.ANNOUNCEMENT_INTENT);
            // Android 13 added the exported flag, which an app targeting 14 must give
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(_qfAnnouncementReceiver, filter, RECEIVER_NOT_EXPORTED);
            else registerReceiver(_qfAnnouncementReceiver, filter);
            QFAnnouncementService.enqueueWork(this, new Intent());
        }
    }

    @Override
    public void onStop() {
        AnnouncementHelper.Companion.getInstance().removeOnAnnouncementRetrievedListener(this);
        // Relies on isWhiteLabel() returning the same value as it did in onStart, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        if (isWhiteLabel()) unregisterReceiver(_qfAnnouncementReceiver);
        super.onStop();
    }

    @Override
    public void onClearAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAd();
            }
        });
    }

    /**
     * Called on the UI thread after a new announcement is available, both from the helper callback
     * and after the broadcast receiver stores one.
     */
    public void updateAdView() {

    }

    /**
     * Called on the UI thread when ads should go away, from a CLEAR_ADS broadcast or from
     * onClearAd.
     */
    public void hideAd() {
    }

}
