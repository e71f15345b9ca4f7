/*
 * Supplies the fixed, ordered list of SQL migration script names that ScreenDbHelper works from:
 * onCreate runs every migration, onUpgrade runs those since the stored version, and the latest
 * version becomes the helper's required database version. Both constructors set the script
 * location and then call setScripts, whose override discards its argument and always hands the
 * same hard-coded list to the base loader. The class adds no fields of its own.
 */
package com.callator.mobile.dao.schema;

import com.callator.mobile.dao.schema.migration.MigrationLoader;
import com.callator.mobile.utils.resource.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A migration loader (based on the base loader) which lists the names of all
 * SQL update scripts found under the default SQL update path.
 *
 */
public class SqlMigrations extends MigrationLoader {
	
	/**
	 * Uses the default script location; ScreenDbHelper builds its loader through this constructor
	 * and then calls load().
	 */
	public SqlMigrations() {
		super(ResourceLocation.fromPath("/db/migration/"));
		// The empty array only fills the parameter, because the override below ignores it. Calling
		// the override from a constructor is harmless here since it reads no fields of this class.
		setScripts(new String[0]);
	}
	
	/**
	 * Creates the migrations using the given resource location.
	 * @param loc the location of the SQL update scripts
	 */
	SqlMigrations(ResourceLocation loc) {
		// Same as the default constructor but with a caller-chosen location; being
		// package-private, only code in this package can point the loader elsewhere.
		super(loc);
		setScripts(new String[0]);
	}
	
	/**
	 * Ignores scriptNames and always installs the full list below, so any array passed in, empty
	 * or not, yields the same scripts.
	 */
	@Override
	public void setScripts(String[] scriptNames) {
		// Names follow V_<number>_<index>_<description>.sql and are listed in ascending order of
		// number, then index; a new script goes at the end with a higher number to keep that
		// order.
		List<String> scripts = new ArrayList<String>();
		
		/** Initial */
		scripts.add("V_3320_0_ad_delivery.sql");
		// Indices within one group count up from 0, as 3320_0 through 3320_5 show.
		scripts.add("V_3320_1_day_part.sql");
		scripts.add("V_3320_2_ad_log.sql");
		scripts.add("V_3320_3_device_log.sql");
		scripts.add("V_3320_4_error_log.sql");
		scripts.add("V_3320_5_setting.sql");	
		
		/* V3730 */
		scripts.add("V_3730_0_ad_delivery_latitude.sql");
		scripts.add("V_3730_1_ad_delivery_longitude.sql");
		scripts.add("V_3730_2_ad_delivery_radius.sql");
		
		/** V3770 */
		scripts.add("V_3770_0_eoc_rules.sql");
		scripts.add("V_3770_1_ad_delivery_max_clicks.sql");
		scripts.add("V_3770_2_ad_delivery_current_clicks.sql");
		
		/** V3900 */
		scripts.add("V_3900_0_ad_delivery_trigger_type.sql");
		scripts.add("V_3900_1_ad_delivery_destination_numbers.sql");
		
		/** V3910 */
		scripts.add("V_3910_0_ad_trigger_events.sql");
		
		/** V3920 */
		scripts.add("V_3920_0_cell_info.sql");
		scripts.add("V_3920_1_call_info.sql");
		
		// The 3930 group has a single script and no heading, yet it sits in its ordered place
		// between 3920 and 3940.
		scripts.add("V_3930_0_ad_delivery_wifi_ssid_match.sql");
		
		/** V3940 */
		scripts.add("V_3940_0_ad_delivery_timeout.sql");
			
		/** V3950 */
		scripts.add("V_3950_0_ad_triggers.sql");
		scripts.add("V_3950_1_ad_triggers_idx.sql");
		scripts.add("V_3950_2_migrate_ad_triggers.sql");
		
		/** 3960 */
		scripts.add("V_3960_0_ad_delivery_campaign_type.sql");

		/** 3970 */
		scripts.add("V_3970_0_ad_delivery_tags.sql");

		/** 3980 */
		scripts.add("V_3980_0_ad_delivery_reqapps.sql");
		scripts.add("V_3980_1_ad_delivery_reqapps_neg.sql");

		/** 3990 */
		scripts.add("V_3990_0_ad_triggers_network_code_match.sql");
		scripts.add("V_3990_1_ad_triggers_network_name_match.sql");

		/** 4000 */
		scripts.add("V_4000_0_ad_delivery_correlation_id.sql");

		/** 4010 */
		scripts.add("V_4010_0_ad_delivery_skip_timeout.sql");

		/** 4020 */
		scripts.add("V_4020_0_ad_delivery_button_text.sql");

		/** 4030 */
		scripts.add("V_4030_0_ad_delivery_rate_type.sql");

		/** 4040 */
		scripts.add("V_4040_0_ad_delivery_call_to_action_button_colour.sql");

		/* 4050 */
		scripts.add("V_4050_0_ad_delivery_call_to_action_button_text_colour.sql");

		/* 4060 */
		scripts.add("V_4060_0_ad_delivery_ad_display_format.sql");
		scripts.add("V_4060_1_ad_delivery_notification_header.sql");
		scripts.add("V_4060_2_ad_delivery_notification_subtext.sql");


		/* 4070 */
		scripts.add("V_4070_0_call_info_operator_name.sql");

		/* 4080 */
		scripts.add("V_4080_0_ad_triggers_package_name.sql");

		/* 4090 */
		scripts.add("V_4090_0_call_info_needed.sql");

		/* 4100 */
		scripts.add("V_4100_0_call_info_network_uuid.sql");

		/* 4110 */
		scripts.add("V_4110_0_ad_triggers_min_duration.sql");

		/* 4120 */
		scripts.add("V_4120_0_ad_groups.sql");
		scripts.add("V_4120_1_ad_delivery_ad_group_id.sql");

		// 4130
		scripts.add("V_4130_0_ad_triggers_sms_in_short_code_match.sql");
		scripts.add("V_4130_1_ad_triggers_sms_in_keyword_match.sql");


		// 4140
		scripts.add("V_4140_0_ad_delivery_hotkey_data2.sql");

		/* 4150 */
		scripts.add("V_4150_0_delete_ad_delivery.sql");
		scripts.add("V_4150_1_delete_ad_triggers.sql");
		scripts.add("V_4150_2_delete_day_part.sql");


		/* 4160 */
		scripts.add("V_4160_0_ad_triggers_roaming_status.sql");

		// 4170
		scripts.add("V_4170_0_ad_delivery_mute_available.sql");
		scripts.add("V_4170_1_ad_delivery_starts_muted.sql");
		scripts.add("V_4170_2_ad_delivery_referrer.sql");

		// 4180
		scripts.add("V_4180_0_ad_delivery_mute_button_font_name.sql");
		scripts.add("V_4180_1_ad_delivery_mute_button_font_size.sql");
		scripts.add("V_4180_2_ad_delivery_mute_button_text.sql");
		scripts.add("V_4180_3_ad_delivery_unmute_button_text.sql");
		scripts.add("V_4180_4_ad_delivery_mute_button_content_color.sql");
		scripts.add("V_4180_5_ad_delivery_mute_button_background_color.sql");

		// 4190
		scripts.add("V_4190_0_ad_delivery_time_available.sql");

		// 4200
		scripts.add("V_4200_0_ad_delivery_call_to_action_button_text_size.sql");

		// 4210
		scripts.add("V_4210_0_ad_delivery_call_to_action_button_font_name.sql");

		// 4220
		scripts.add("V_4220_0_ad_delivery_overlay_size.sql");
		scripts.add("V_4220_1_ad_delivery_ratio.sql");

		// 4230
		scripts.add("V_4230_0_ad_phone_number_match.sql");

		// 4240
		scripts.add("V_4240_0_ad_triggers_host_app_inactive_days.sql");

		// 4250
		scripts.add("V_4250_0_ad_triggers_international_call_direction.sql");

		// 4260
		scripts.add("V_4260_0_ad_triggers_country_code.sql");

		//4270
		scripts.add("V_4270_0_ad_triggers_sms_activation_number.sql");

		//4280
		scripts.add("V_4280_0_ad_triggers_sms_activation_text.sql");

		//4290
		scripts.add("V_4290_0_ad_triggers_active_after_sms_in.sql");

		//4300
		scripts.add("V_4300_0_ad_delivery_delay_timer_enabled.sql");

		//4310
		scripts.add("V_4310_0_deferred_campaign_info.sql");

		//4320
		scripts.add("V_4320_0_delete_deferred_campaigne_info.sql");

		//4330
		scripts.add("V_4330_0_ad_delivery_alignmentx.sql");
		scripts.add("V_4330_1_ad_delivery_alignmenty.sql");

		//4340
		scripts.add("V_4340_0_ad_delivery_open_type.sql");

		//4350
		scripts.add("V_4350_0_defferred_campaigne_delay.sql");

		//4360
		scripts.add("V_4360_0_ad_delivery_reminder_notification_enabled.sql");

		//4370
		scripts.add("V_4370_0_ad_last_time_reminder_set.sql");


		// Passing a zero-length array makes toArray allocate and return a new String array sized
		// to the list, in the list's order.
		String[] scriptsArray = new String[]{};
		scriptsArray = scripts.toArray(scriptsArray);
		
		// The base loader receives this complete list in place of the caller's argument.
		super.setScripts(scriptsArray);
	}	

}
