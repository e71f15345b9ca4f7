/*
 * Lists ads for debugging as an expandable list with one group per ad and exactly one child for
 * each group. The group row shows offer text and campaign id, and the child row shows the ad's
 * remaining fields. Each field is shown only when set, and the ad's triggers appear in a nested
 * list backed by TriggerAdapter. A button that displays the campaign appears only when the host
 * application is debuggable and the ad has a campaign id. Both row kinds reuse recycled views
 * through holders stored in their tags.
 */
package com.callator.mobile.sdk.adapter.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.service.gcm.MyGcmListenerService;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.sdk.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class CallatorDebugAdsExpandableListAdapter extends BaseExpandableListAdapter {

    private List<Ad> ads;
    private Context context;
    private SimpleDateFormat dateFormat;
    private LayoutInflater inflater;
    private boolean debuggable;

    public CallatorDebugAdsExpandableListAdapter(Context context, List<Ad> ads) {
        this.ads = ads;
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reads the debuggable bit from the application flags once. If the application info is
        // unavailable, the app counts as not debuggable and the display button stays hidden.
        try {
            this.debuggable = (PackageManagerHelper.getApplicationInfo().flags &
                    ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManagerHelper.ApplicationInfoNotAvailableException e) {
            this.debuggable = false;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group has one child, so the child is the group's own ad and childPosition is not
        // used.
        return ads.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Since each group has only one child, this always returns 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView,  ViewGroup parent) {

        // Declared final so the display button's click listener can capture it.
        final Ad ad = ads.get(groupPosition);

        final ChildViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.callator_debug_ads_list_child_view, null);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Fields that are null are hidden, and fields that are set are made visible again, so a
        // recycled child view shows every field the ad has.
        if (ad.getAdType() != null) {
            holder.adTypeView.setVisibility(View.VISIBLE);
            holder.adTypeView.setText(String.format(context.getString(R.string.callator_debug_ad_type),
                    ad.getAdType()));
        } else {
            holder.adTypeView.setVisibility(View.GONE);
        }

        if (ad.getCampaignType() != null) {
            holder.campaignTypeView.setVisibility(View.VISIBLE);
            holder.campaignTypeView.setText(String.format(context.getString(R.string.callator_debug_campaign_type),
                    ad.getCampaignType()));
        } else {
            holder.campaignTypeView.setVisibility(View.GONE);
        }

        if (ad.getViewedToday() != null) {
            holder.viewedTodayView.setVisibility(View.VISIBLE);
            holder.viewedTodayView.setText(String.format(context.getString(R.string.callator_debug_viewed_today),
                    String.valueOf(ad.getViewedToday())));
        } else {
            holder.viewedTodayView.setVisibility(View.GONE);
        }

        if (ad.getLastSeen() != null) {
            // Formats the last-seen date as day-month-year with the default locale; a new
            // formatter is created on each bind.
            dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            String formattedDate = dateFormat.format(ad.getLastSeen());
            if (formattedDate != null && !formattedDate.isEmpty()) {
                holder.lastSeenView.setVisibility(View.VISIBLE);
                holder.lastSeenView.setText(String.format(context.getString(R.string.callator_debug_last_seen),
                        formattedDate));
            } else {
                holder.lastSeenView.setVisibility(View.GONE);
            }
        } else {
            holder.lastSeenView.setVisibility(View.GONE);
        }

        if (ad.getSmsBody() != null) {
            holder.smsBodyView.setVisibility(View.VISIBLE);
            holder.smsBodyView.setText(String.format(context.getString(R.string.callator_debug_sms_body),
                    ad.getSmsBody()));
        } else {
            holder.smsBodyView.setVisibility(View.GONE);
        }

        if (ad.getDisplayFormat() != null) {
            holder.displayFormatView.setVisibility(View.VISIBLE);
            holder.displayFormatView.setText(String.format(context.getString(R.string.callator_debug_display_format),
                    ad.getDisplayFormat()));
        } else {
            holder.displayFormatView.setVisibility(View.GONE);
        }

        // The overlay line appears only for sizes strictly between 0 and 100, so 50 is shown while
        // 0 and 100 are hidden. The format receives both the size and the ratio.
        if (ad.getOverlaySize() > 0 && ad.getOverlaySize() < 100) {
            holder.overlayView.setVisibility(View.VISIBLE);
            holder.overlayView.setText(String.format(context.getString(R.string.callator_debug_overlay),
                    ad.getOverlaySize(), ad.getRatio()));
        } else {
            holder.overlayView.setVisibility(View.GONE);
        }

        // A new adapter is created on each bind, so the nested list always reflects this ad's
        // trigger list.
        if (ad.getAdTriggerTypes() != null) {
            TriggerAdapter adapter = new TriggerAdapter(context, R.layout.callator_debug_triggers_view,
                    ad.getAdTriggerTypes());
            holder.triggersList.setAdapter(adapter);
            holder.triggersList.setVisibility(View.VISIBLE);
        } else {
            holder.triggersList.setVisibility(View.GONE);
        }

        // Both conditions are needed: an ad without a campaign id, or a non-debuggable app, hides
        // the button.
        if (ad.getCampaignId() != null && debuggable) {
            holder.displayAdButton.setVisibility(View.VISIBLE);
            holder.displayAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The campaign id is passed as a string, together with the fixed source value
                    // "debug".
                    String campaignIdExtra = String.valueOf(ad.getCampaignId());

                    MyGcmListenerService.displayCampaign(context, campaignIdExtra,
                            "debug");
                }
            });
        } else {
            holder.displayAdButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every ad expands to exactly one detail row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return ads.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return ads.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        
        Ad ad = ads.get(groupPosition);

        final GroupViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.callator_debug_ads_list_group_view, null);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        
        holder.offerTextView.setText(ad.getOfferText());
        // A null campaign id is shown as the text "null", because String.valueOf turns a null
        // object into that string.
        holder.campaignIdView.setText(String.valueOf(ad.getCampaignId()));
        
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Group ids are positions, so they stay stable only while the ad list is unchanged.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds every detail view of a child row so rebinding skips findViewById.
     */
    static class ChildViewHolder {
        TextView adTypeView;
        TextView campaignTypeView;
        TextView viewedTodayView;
        TextView lastSeenView;
        TextView smsBodyView;
        TextView displayFormatView;
        TextView overlayView;
        ListView triggersList;
        Button displayAdButton;

        ChildViewHolder(View view) {
            adTypeView = (TextView) view.findViewById(R.id.debug_ad_type);
            campaignTypeView = (TextView) view.findViewById(R.id.debug_campaig_type);
            viewedTodayView = (TextView) view.findViewById(R.id.debug_viewed_today);
            lastSeenView = (TextView) view.findViewById(R.id.debug_last_seen);
            smsBodyView = (TextView) view.findViewById(R.id.debug_sms_body);
            displayFormatView = (TextView) view.findViewById(R.id.debug_display_format);
            overlayView = (TextView) view.findViewById(R.id.debug_overlay);
            triggersList = (ListView) view.findViewById(R.id.debug_triggers_list);
            displayAdButton = (Button) view.findViewById(R.id.debug_button_display_ad);
        }
    }

    /**
     * Holds the two text views of a group row.
     */
    static class GroupViewHolder {
        TextView offerTextView;
        TextView campaignIdView;

        GroupViewHolder(View view) {
            offerTextView = (TextView) view.findViewById(R.id.debug_offer_text);
            campaignIdView = (TextView) view.findViewById(R.id.debug_campaign_id);
        }
    }
}
