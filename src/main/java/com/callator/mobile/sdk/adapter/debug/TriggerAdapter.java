/*
 * Renders each ad trigger as a block of labelled text lines for the debug ads list. getView reuses
 * a recycled row through a holder stored in its tag, then runs through the trigger's fields. A
 * field that is set shows its labelled value, and one that is null is hidden, so a recycled row
 * does not keep the previous trigger's text. A few fields follow their own rules: destination
 * numbers need more than one entry, call direction is only considered for two trigger values, and
 * the SMS activation line is always shown.
 */
package com.callator.mobile.sdk.adapter.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.callator.mobile.features.callinfo.CallDirection;
import com.callator.mobile.model.ad.trigger.AdTriggerType;
import com.callator.sdk.R;

import java.util.List;

class TriggerAdapter extends ArrayAdapter<AdTriggerType> {

    /**
     * The same list given to the superclass, kept so getView can index it directly; the count
     * comes from the superclass.
     */
    private List<AdTriggerType> triggers;
    int layoutResource;
    private final Context context;

    public TriggerAdapter(Context context, int layoutResource, List<AdTriggerType> triggers) {
        super(context, layoutResource, triggers);
        this.layoutResource = layoutResource;
        this.context = context;
        this.triggers = triggers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Declared final to match the holder below; the trigger is only read in this method.
        final AdTriggerType trigger = triggers.get(position);

        final TriggerViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but without attaching gives the row the parent's layout
            // params.
            convertView = inflater.inflate(layoutResource, parent, false);
            holder = new TriggerViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TriggerViewHolder) convertView.getTag();
        }


        // The trigger's value is looked up again, and a value with no known trigger hides the type
        // line.
        if (AdTriggerType.lookUpTrigger(trigger.getValue()) != null) {
            holder.triggerTypeView.setVisibility(View.VISIBLE);
            holder.triggerTypeView.setText("Triger type: " +
                    AdTriggerType.lookUpTrigger(trigger.getValue()));
        } else {
            holder.triggerTypeView.setVisibility(View.GONE);
        }

        // The destination line appears only for two or more numbers; a single number is hidden.
        // With numbers "A" and "B", the text becomes "Destination numbers:" then a new line and "A
        // B " with a trailing space.
        if (trigger.getDestinationNumbers() != null &&
                trigger.getDestinationNumbers().length > 1) {
            StringBuffer sb = new StringBuffer();
            sb.append("Destination numbers:");
            sb.append("\n");
            for (String dn : trigger.getDestinationNumbers()) {
                sb.append(dn +" ");
            }
            holder.destinationNumbersView.setVisibility(View.VISIBLE);
            holder.destinationNumbersView.setText(sb.toString());
        } else {
            holder.destinationNumbersView.setVisibility(View.GONE);
        }

        // The fields from here on follow one rule: a non-null value is shown after its label, and
        // null hides the line.
        if (trigger.getPhoneNumberMatch() != null) {
            holder.phoneNumberMatchView.setVisibility(View.VISIBLE);
            holder.phoneNumberMatchView.setText("Number match: " +
                    trigger.getPhoneNumberMatch());
        } else {
            holder.phoneNumberMatchView.setVisibility(View.GONE);
        }

        if (trigger.getWifiSsidMatch() != null) {
            holder.wifiSsidMatchView.setVisibility(View.VISIBLE);
            holder.wifiSsidMatchView.setText("Wifi Ssid match: " +
                    trigger.getWifiSsidMatch());
        } else {
            holder.wifiSsidMatchView.setVisibility(View.GONE);
        }

        if (trigger.getNetworkNameMatch() != null) {
            holder.networkNameMatchView.setVisibility(View.VISIBLE);
            holder.networkNameMatchView.setText("Network match: " +
                    trigger.getNetworkNameMatch());
        } else {
            holder.networkNameMatchView.setVisibility(View.GONE);
        }

        if (trigger.getNetworkCodeMatch() != null) {
            holder.networkCodeMatchView.setVisibility(View.VISIBLE);
            holder.networkCodeMatchView.setText("Network code match: " +
                    trigger.getNetworkCodeMatch());
        } else {
            holder.networkCodeMatchView.setVisibility(View.GONE);
        }

        if (trigger.getPackageName() != null) {
            holder.packageNameView.setVisibility(View.VISIBLE);
            holder.packageNameView.setText("Package name: " +
                    trigger.getPackageName());
        } else {
            holder.packageNameView.setVisibility(View.GONE);
        }

        if (trigger.getMinCallDuration() != null) {
            holder.minCallDurationView.setVisibility(View.VISIBLE);
            holder.minCallDurationView.setText("Minimum call duration: " +
                    trigger.getMinCallDuration());
        } else {
            holder.minCallDurationView.setVisibility(View.GONE);
        }

        if (trigger.getSmsShortCodeMatch() != null) {
            holder.smsShortCodeView.setVisibility(View.VISIBLE);
            holder.smsShortCodeView.setText("Sms code: " +
                    trigger.getSmsShortCodeMatch());
        } else {
            holder.smsShortCodeView.setVisibility(View.GONE);
        }

        if (trigger.getSmsKeyword() != null) {
            holder.smsKeywordView.setVisibility(View.VISIBLE);
            holder.smsKeywordView.setText("Sms keyword: " +
                    trigger.getSmsKeyword());
        } else {
            holder.smsKeywordView.setVisibility(View.GONE);
        }

        if (trigger.getRoamingStatus() != null) {
            holder.roamingStatusView.setVisibility(View.VISIBLE);
            holder.roamingStatusView.setText("Roaming status: " +
                    trigger.getRoamingStatus());
        } else {
            holder.roamingStatusView.setVisibility(View.GONE);
        }

        if (trigger.getHostAppInactiveDays() != null) {
            holder.hostAppInactiveDaysView.setVisibility(View.VISIBLE);
            holder.hostAppInactiveDaysView.setText("Inactive days: " +
                    trigger.getHostAppInactiveDays());
        } else {
            holder.hostAppInactiveDaysView.setVisibility(View.GONE);
        }

        // Call direction is only looked at when the trigger value is 0 or 1; for other values this
        // view's visibility and text are left as they were.
        if (trigger.getValue() == 0 || trigger.getValue() == 1) {
            if (trigger.getCallDirection() != null) {
                holder.callDirectionView.setVisibility(View.VISIBLE);
                // The stored direction is turned into its CallDirection form before display.
                holder.callDirectionView.setText("Call diraction: " +
                        CallDirection.lookUpCallDirection(trigger.getCallDirection()));
            } else {
                holder.callDirectionView.setVisibility(View.GONE);
            }
        }

        if (trigger.getCountryCode() != null) {
            holder.countryCodeView.setVisibility(View.VISIBLE);
            holder.countryCodeView.setText("Country code: " +
                    trigger.getCountryCode());
        } else {
            holder.countryCodeView.setVisibility(View.GONE);
        }

        if (trigger.getSmsActivationText() != null) {
            holder.smsActivationTextView.setVisibility(View.VISIBLE);
            holder.smsActivationTextView.setText("SMS activation text: " +
                    trigger.getSmsActivationText().replaceAll("\n", "\\n"));
        } else {
            holder.smsActivationTextView.setVisibility(View.GONE);
        }

        if (trigger.getSmsActivationNumber() != null) {
            holder.smsActivationNumberView.setVisibility(View.VISIBLE);
            holder.smsActivationNumberView.setText("SMS activation number: " +
                    trigger.getSmsActivationNumber());
        } else {
            holder.smsActivationNumberView.setVisibility(View.GONE);
        }

        // This line is never hidden. A set flag shows its Boolean text, such as "SMS is active:
        // true", and a null flag shows the fixed "not active" wording.
        if (trigger.isActivationSmsIn() != null) {
            holder.smsActivationView.setText("SMS is active: " +
                    trigger.isActivationSmsIn().toString());
        } else {
            holder.smsActivationView.setText("SMS is active: not active");
        }

        return convertView;
    }

    /**
     * Caches every text view of a trigger row so binding avoids repeated lookups.
     */
    static class TriggerViewHolder {
        TextView triggerTypeView;
        TextView destinationNumbersView;
        TextView phoneNumberMatchView;
        TextView wifiSsidMatchView;
        TextView networkNameMatchView;
        TextView networkCodeMatchView;
        TextView packageNameView;
        TextView minCallDurationView;
        TextView smsShortCodeView;
        TextView smsKeywordView;
        TextView roamingStatusView;
        TextView hostAppInactiveDaysView;
        TextView callDirectionView;
        TextView countryCodeView;
        TextView smsActivationNumberView;
        TextView smsActivationTextView;
        TextView smsActivationView;

        /**
         * Looks up each view once, when the row is first inflated.
         */
        TriggerViewHolder(View view) {
            triggerTypeView = (TextView) view.findViewById(R.id.debug_trigger_type);
            destinationNumbersView = (TextView) view.findViewById(R.id.debug_destination_numbers);
            phoneNumberMatchView = (TextView) view.findViewById(R.id.debug_phone_number_match);
            wifiSsidMatchView = (TextView) view.findViewById(R.id.debug_wifi_ssid_match);
            networkNameMatchView = (TextView) view.findViewById(R.id.debug_network_name_match);
            networkCodeMatchView = (TextView) view.findViewById(R.id.debug_network_code_match);
            packageNameView = (TextView) view.findViewById(R.id.debug_package_name);
            minCallDurationView = (TextView) view.findViewById(R.id.debug_min_call_duration);
            smsShortCodeView = (TextView) view.findViewById(R.id.debug_sms_short_code_match);
            smsKeywordView = (TextView) view.findViewById(R.id.debug_sms_keyword);
            roamingStatusView = (TextView) view.findViewById(R.id.debug_roaming_status);
            hostAppInactiveDaysView = (TextView) view.findViewById(R.id.debug_host_app_inactive_days);
            callDirectionView = (TextView) view.findViewById(R.id.debug_call_direction);
            countryCodeView = (TextView) view.findViewById(R.id.debug_country_code);
            smsActivationNumberView = (TextView) view.findViewById(R.id.debug_sms_activation_text);
            smsActivationTextView = (TextView) view.findViewById(R.id.debug_sms_activation_number);
            smsActivationView = (TextView) view.findViewById(R.id.debug_sms_activation);
        }
    }
}
