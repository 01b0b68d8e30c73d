/*
 * Holds fixed integer resource ids for the app, grouped into one nested class per resource kind,
 * plus styleable tables whose index constants point into attribute id arrays. Each value follows
 * the Android 0xPPTTEEEE layout. 0x7f is the app package, the next byte names the kind, and the
 * low two bytes count entries from 0 within each class. The classes hold only constants and share
 * no state.
 */
package com.taldevo.bluephone;

/**
 * The same name can appear in several nested classes with different values, so the class qualifier
 * decides which resource is meant. For example, access_capture is 0x7f060000 in Ids but 0x7f090001
 * in Strings, and passing one where the other is expected resolves to a different resource.
 */
public final class ResourceIds {
	/**
	 * Drawable ids use type byte 0x05 and run consecutively from 0x7f050000 (back) to 0x7f050025
	 * (virtoo_logo), 38 entries in all. Because numbering follows name order, a name inserted in
	 * the middle moves every later value up by one.
	 */
	public static final class Drawables {
		public static final int back 							= 0x7f050000;
		public static final int battery_0 						= 0x7f050001;
		/**
		 * Entries follow the text order of the names, not numeric order. battery_100 (0x7f050002)
		 * therefore sits before battery_20 (0x7f050003), and code that maps a charge level to an
		 * icon must pick the constant by name rather than add a step to battery_0.
		 */
		public static final int battery_100 					= 0x7f050002;
		public static final int battery_20 						= 0x7f050003;
		public static final int battery_40 						= 0x7f050004;
		public static final int battery_60 						= 0x7f050005;
		public static final int battery_80 						= 0x7f050006;
		public static final int disconnect 						= 0x7f050007;
		public static final int ic_alert 						= 0x7f050008;
		public static final int ic_launcher 					= 0x7f050009;
		public static final int ic_notification 				= 0x7f05000a;
		public static final int lock 							= 0x7f05000b;
		public static final int logo 							= 0x7f05000c;
		public static final int notification_action_background 	= 0x7f05000d;
		public static final int notification_bg 				= 0x7f05000e;
		public static final int notification_bg_low 			= 0x7f05000f;
		public static final int notification_bg_low_normal 		= 0x7f050010;
		public static final int notification_bg_low_pressed 	= 0x7f050011;
		public static final int notification_bg_normal 			= 0x7f050012;
		public static final int notification_bg_normal_pressed 	= 0x7f050013;
		public static final int notification_icon_background 	= 0x7f050014;
		public static final int notification_template_icon_bg 	= 0x7f050015;
		public static final int notification_template_icon_low_bg 	= 0x7f050016;
		public static final int notification_tile_bg 			= 0x7f050017;
		public static final int notifications 					= 0x7f050018;
		/**
		 * The same name exists in Ids as 0x7f060032. This constant is the drawable; that one is
		 * the view id.
		 */
		public static final int notifications_mockup 			= 0x7f050019;
		public static final int notify_panel_notification_icon_bg 	= 0x7f05001a;
		public static final int play 							= 0x7f05001b;
		public static final int pointer 						= 0x7f05001c;
		public static final int project 						= 0x7f05001d;
		public static final int save_to_pc 						= 0x7f05001e;
		public static final int save_to_phone 					= 0x7f05001f;
		public static final int settings_btn 					= 0x7f050020;
		public static final int settings_pcm_btn 				= 0x7f050021;
		public static final int shadow 							= 0x7f050022;
		public static final int shutdown 						= 0x7f050023;
		public static final int touch_pad_bg 					= 0x7f050024;
		public static final int virtoo_logo 					= 0x7f050025;
	}
	
	/**
	 * View ids use type byte 0x06, numbered from 0 in name order.
	 */
	public static final class Ids {
		/**
		 * Ids run consecutively from 0x7f060000 to 0x7f060058, 89 entries. As a worked case,
		 * textView5 is 0x7f06004a: type byte 0x06 and entry 0x004a, which is index 74 counted from
		 * 0.
		 */
		public static final int access_capture 						= 0x7f060000;
		public static final int access_notifications 				= 0x7f060001;
		public static final int access_notifications_text 			= 0x7f060002;
		public static final int action_container 					= 0x7f060003;
		public static final int action_divider 						= 0x7f060004;
		public static final int action_image 						= 0x7f060005;
		public static final int action_text 						= 0x7f060006;
		public static final int actions 							= 0x7f060007;
		public static final int additional_instructions				= 0x7f060008;
		public static final int async 								= 0x7f060009;
		public static final int back_button 						= 0x7f06000a;
		public static final int battery_level 						= 0x7f06000b;
		public static final int battery_level_img 					= 0x7f06000c;
		public static final int blocking 							= 0x7f06000d;
		/**
		 * Mixed-case names are ordered by their letters among the lower-case ones. The btn entries
		 * (0x7f06000e to 0x7f060015) therefore follow blocking (0x7f06000d) and precede
		 * buttons_part (0x7f060016), since "bt" sorts before "bu".
		 */
		public static final int btnAccessibilityNext 				= 0x7f06000e;
		public static final int btnAccessibilitySkip 				= 0x7f06000f;
		public static final int btnAddDevice 						= 0x7f060010;
		public static final int btnApply 							= 0x7f060011;
		public static final int btnContinue 						= 0x7f060012;
		public static final int btnNext 							= 0x7f060013;
		public static final int btnOk 								= 0x7f060014;
		public static final int btnSettings 						= 0x7f060015;
		public static final int buttons_part 						= 0x7f060016;
		public static final int chkAdaptiveBw 						= 0x7f060017;
		public static final int chronometer 						= 0x7f060018;
		public static final int connected 							= 0x7f060019;
		public static final int device_name 						= 0x7f06001a;
		public static final int disconnect_button 					= 0x7f06001b;
		public static final int dont_show_check 					= 0x7f06001c;
		public static final int dont_show_text 						= 0x7f06001d;
		/**
		 * enable_accessibility, follow_pc_instructions and for_more_info here are view ids. The
		 * Strings entries of the same names (0x7f090020, 0x7f090024, 0x7f090025) are different
		 * numbers and do not match these.
		 */
		public static final int enable_accessibility 				= 0x7f06001e;
		public static final int enable_accessibility_text 			= 0x7f06001f;
		public static final int follow_pc_instructions 				= 0x7f060020;
		public static final int follow_pc_instructions_text 		= 0x7f060021;
		public static final int for_more_info 						= 0x7f060022;
		public static final int forever 							= 0x7f060023;
		public static final int icon 								= 0x7f060024;
		public static final int icon_group 							= 0x7f060025;
		public static final int info 								= 0x7f060026;
		public static final int italic 								= 0x7f060027;
		public static final int lblBps 								= 0x7f060028;
		public static final int lblFEC 								= 0x7f060029;
		public static final int line1 								= 0x7f06002a;
		public static final int line3 								= 0x7f06002b;
		public static final int lock_pc_button 						= 0x7f06002c;
		public static final int normal 								= 0x7f06002d;
		/**
		 * not_connected also exists in Strings as 0x7f090032. Set it on a view's text with that
		 * constant, and look the view up with this one.
		 */
		public static final int not_connected 						= 0x7f06002e;
		public static final int notification_background 			= 0x7f06002f;
		public static final int notification_main_column 			= 0x7f060030;
		public static final int notification_main_column_container 	= 0x7f060031;
		public static final int notifications_mockup 				= 0x7f060032;
		public static final int ok_button 							= 0x7f060033;
		public static final int pc_thumbnail 						= 0x7f060034;
		public static final int play_media_on_pc_button 			= 0x7f060035;
		/**
		 * powered_by is a view id here (0x7f060036) and a string id in Strings (0x7f09003f).
		 */
		public static final int powered_by 							= 0x7f060036;
		public static final int radio_group 						= 0x7f060037;
		public static final int radio_tcp 							= 0x7f060038;
		public static final int radio_udp 							= 0x7f060039;
		public static final int right_icon 							= 0x7f06003a;
		public static final int right_side 							= 0x7f06003b;
		public static final int scrollView1 						= 0x7f06003c;
		public static final int show_pc_notifications_button 		= 0x7f06003d;
		public static final int shutdown_pc_button 					= 0x7f06003e;
		public static final int start_beaming_button 				= 0x7f06003f;
		/**
		 * start_bt_discovery and its _text partner sit next to each other because of name order.
		 * The Strings entry start_bt_discovery is 0x7f09004e.
		 */
		public static final int start_bt_discovery 					= 0x7f060040;
		public static final int start_bt_discovery_text 			= 0x7f060041;
		public static final int tag_transition_group 				= 0x7f060042;
		public static final int text 								= 0x7f060043;
		public static final int text2 								= 0x7f060044;
		public static final int textView 							= 0x7f060045;
		public static final int textView1 							= 0x7f060046;
		public static final int textView2 							= 0x7f060047;
		public static final int textView3 							= 0x7f060048;
		public static final int textView4 							= 0x7f060049;
		public static final int textView5  							= 0x7f06004a;
		public static final int time 								= 0x7f06004b;
		public static final int title 								= 0x7f06004c;
		public static final int toggle_pointer_button 				= 0x7f06004d;
		public static final int touch_pad 							= 0x7f06004e;
		public static final int touch_pad_wifi_disconnected 		= 0x7f06004f;
		public static final int txtBps 								= 0x7f060050;
		public static final int txtK 								= 0x7f060051;
		public static final int txtN 								= 0x7f060052;
		public static final int txtPostScanRecoveryFactor 			= 0x7f060053;
		public static final int txtPostScanRecoverySeconds 			= 0x7f060054;
		public static final int txtRegularReoveryFactor 			= 0x7f060055;
		public static final int upper_part 							= 0x7f060056;
		public static final int webView1 							= 0x7f060057;
		public static final int welcome_to 							= 0x7f060058;
	}
	
	/**
	 * Color ids use type byte 0x03 and hold six consecutive entries, 0x7f030000 to 0x7f030005.
	 */
	public static final class Colors {
		public static final int button_background_color 			= 0x7f030000;
		public static final int notification_action_color_filter 	= 0x7f030001;
		public static final int notification_icon_bg_color 			= 0x7f030002;
		public static final int ripple_material_light 				= 0x7f030003;
		public static final int secondary_text_default_material_light = 0x7f030004;
		public static final int top_background_color 				= 0x7f030005;
	}
	
	/**
	 * Dimension ids use type byte 0x04 and hold 22 consecutive entries, 0x7f040000 to 0x7f040015.
	 */
	public static final class Dimens {
		public static final int activity_horizontal_margin 			= 0x7f040000;
		public static final int activity_vertical_margin 			= 0x7f040001;
		public static final int compat_button_inset_horizontal_material = 0x7f040002;
		public static final int compat_button_inset_vertical_material 	= 0x7f040003;
		public static final int compat_button_padding_horizontal_material 	= 0x7f040004;
		public static final int compat_button_padding_vertical_material 	= 0x7f040005;
		public static final int compat_control_corner_material 		= 0x7f040006;
		public static final int notification_action_icon_size 		= 0x7f040007;
		public static final int notification_action_text_size 		= 0x7f040008;
		public static final int notification_big_circle_margin 		= 0x7f040009;
		public static final int notification_content_margin_start 	= 0x7f04000a;
		public static final int notification_large_icon_height 		= 0x7f04000b;
		public static final int notification_large_icon_width 		= 0x7f04000c;
		public static final int notification_main_column_padding_top = 0x7f04000d;
		public static final int notification_media_narrow_margin 	= 0x7f04000e;
		public static final int notification_right_icon_size 		= 0x7f04000f;
		public static final int notification_right_side_padding_top = 0x7f040010;
		public static final int notification_small_icon_background_padding 	= 0x7f040011;
		public static final int notification_small_icon_size_as_large 		= 0x7f040012;
		public static final int notification_subtext_size 			= 0x7f040013;
		public static final int notification_top_pad 				= 0x7f040014;
		public static final int notification_top_pad_large_text 	= 0x7f040015;
	}
	
	/**
	 * Layout ids use type byte 0x08 and hold 14 consecutive entries, 0x7f080000 to 0x7f08000d.
	 */
	public static final class Layout {
		public static final int activity_eula 				= 0x7f080000;
		public static final int avsource_session_settings 	= 0x7f080001;
		public static final int dont_show_dialog 			= 0x7f080002;
		public static final int finish 						= 0x7f080003;
		public static final int main 						= 0x7f080004;
		public static final int main_pcmanagement 			= 0x7f080005;
		public static final int notification_action 		= 0x7f080006;
		public static final int notification_action_tombstone 	= 0x7f080007;
		public static final int notification_template_custom_big 	= 0x7f080008;
		public static final int notification_template_icon_group 	= 0x7f080009;
		public static final int notification_template_part_chronometer = 0x7f08000a;
		public static final int notification_template_part_time = 0x7f08000b;
		public static final int request_access 				= 0x7f08000c;
		public static final int settings_text 				= 0x7f08000d;
	}
	
	/**
	 * String ids use type byte 0x09 and hold 103 consecutive entries, 0x7f090000 to 0x7f090066. As
	 * a worked case, mixpanel_token is 0x7f09002d, entry 45, so every name sorting before it takes
	 * one of entries 0 to 44.
	 */
	public static final class Strings {
		public static final int about 								= 0x7f090000;
		public static final int access_capture 						= 0x7f090001;
		public static final int access_notifications 				= 0x7f090002;
		public static final int access_overlay 						= 0x7f090003;
		public static final int active_link_type 					= 0x7f090004;
		public static final int add_device_btn 						= 0x7f090005;
		public static final int allow_display_popup_window 			= 0x7f090006;
		public static final int allow_sending_data 					= 0x7f090007;
		public static final int allow_sending_data_title 			= 0x7f090008;
		public static final int app_crash 							= 0x7f090009;
		public static final int app_name 							= 0x7f09000a;
		public static final int auto_select_apn 					= 0x7f09000b;
		public static final int auto_select_failed 					= 0x7f09000c;
		public static final int auto_select_multiple_apns 			= 0x7f09000d;
		public static final int beaming_needs_mouse_pointer_speed 	= 0x7f09000e;
		public static final int cloud_error_reporting_token 		= 0x7f09000f;
		public static final int configure_external_keyboard_text 	= 0x7f090010;
		public static final int configure_external_keyboard_title 	= 0x7f090011;
		public static final int confirm_app_downloaded 				= 0x7f090012;
		public static final int congratulations 					= 0x7f090013;
		public static final int connected_to 						= 0x7f090014;
		public static final int connecting_to 						= 0x7f090015;
		public static final int continue_btn 						= 0x7f090016;
		public static final int device_not_compatible 				= 0x7f090017;
		public static final int disconnect_btn 						= 0x7f090018;
		public static final int disconnect_message 					= 0x7f090019;
		public static final int disconnect_title 					= 0x7f09001a;
		public static final int dl_failure_notification 			= 0x7f09001b;
		public static final int dont_show_again 					= 0x7f09001c;
		public static final int dont_show_this_message_again 		= 0x7f09001d;
		public static final int download_app 						= 0x7f09001e;
		public static final int download_later 						= 0x7f09001f;
		public static final int enable_accessibility 				= 0x7f090020;
		public static final int error 								= 0x7f090021;
		public static final int eula_filename 						= 0x7f090022;
		public static final int flavor_identifier 					= 0x7f090023;
		public static final int follow_pc_instructions 				= 0x7f090024;
		public static final int for_more_info 						= 0x7f090025;
		/**
		 * Both this id and mixpanel_token further down are analytics settings kept as strings.
		 * Each is one entry in the same consecutive run, with no gap around them.
		 */
		public static final int google_analytics_id 				= 0x7f090026;
		public static final int help 								= 0x7f090027;
		public static final int invalid_destination 				= 0x7f090028;
		public static final int legacy_android_language_switch_tip 	= 0x7f090029;
		public static final int message_delivered 					= 0x7f09002a;
		public static final int message_not_delivered 				= 0x7f09002b;
		public static final int message_queued 						= 0x7f09002c;
		public static final int mixpanel_token 						= 0x7f09002d;
		public static final int next_btn 							= 0x7f09002e;
		public static final int no 									= 0x7f09002f;
		public static final int no_apn 								= 0x7f090030;
		public static final int no_subject							= 0x7f090031;
		public static final int not_connected 						= 0x7f090032;
		public static final int notification_access_enable_dialog_message = 0x7f090033;
		public static final int notification_access_enable_dialog_title = 0x7f090034;
		public static final int notification_dismissal_prompt 		= 0x7f090035;
		public static final int notification_listener_service_name 	= 0x7f090036;
		public static final int ok 									= 0x7f090037;
		public static final int ok_btn 								= 0x7f090038;
		public static final int open_source_licenses 				= 0x7f090039;
		public static final int open_source_licenses_link 			= 0x7f09003a;
		public static final int oppo_disable_power_management_for_us = 0x7f09003b;
		public static final int oppo_disable_power_management_warning = 0x7f09003c;
		public static final int pc_app_download_url 				= 0x7f09003d;
		public static final int pc_shutdown_confirmation 			= 0x7f09003e;
		public static final int powered_by 							= 0x7f09003f;
		public static final int privacy_policy 						= 0x7f090040;
		public static final int privacy_policy_link 				= 0x7f090041;
		public static final int privacy_statement 					= 0x7f090042;
		public static final int protocol_version 					= 0x7f090043;
		public static final int select_link_type 					= 0x7f090044;
		public static final int service_message_not_found 			= 0x7f090045;
		public static final int service_network_problem 			= 0x7f090046;
		public static final int service_not_activated 				= 0x7f090047;
		public static final int sharing_save_to_pc 					= 0x7f090048;
		public static final int sharing_save_to_phone 				= 0x7f090049;
		public static final int show_ime_dialg_message 				= 0x7f09004a;
		public static final int show_ime_dialg_title 				= 0x7f09004b;
		public static final int skip_btn 							= 0x7f09004c;
		public static final int source_sink_check_box 				= 0x7f09004d;
		public static final int start_bt_discovery 					= 0x7f09004e;
		public static final int status 								= 0x7f09004f;
		public static final int status_5ghz 						= 0x7f090050;
		public static final int status_bar_notification_info_overflow = 0x7f090051;
		public static final int support 							= 0x7f090052;
		public static final int terms_of_use 						= 0x7f090053;
		public static final int terms_of_use_link 					= 0x7f090054;
		public static final int unknown_sender 						= 0x7f090055;
		public static final int version 							= 0x7f090056;
		public static final int version_letter 						= 0x7f090057;
		public static final int vivo_disable_power_management_for_us = 0x7f090058;
		public static final int vivo_disable_power_management_warning = 0x7f090059;
		public static final int vivo_reboot_to_have_notifications 	= 0x7f09005a;
		public static final int waiting_for_connection 				= 0x7f09005b;
		public static final int welcome_to_bluephone 				= 0x7f09005c;
		public static final int wifi_p2p_button_text_cancel 		= 0x7f09005d;
		public static final int wifi_p2p_button_text_disconnect 	= 0x7f09005e;
		public static final int wifi_p2p_button_text_disconnecting 	= 0x7f09005f;
		public static final int wifi_p2p_button_text_start 			= 0x7f090060;
		public static final int wifi_p2p_button_text_stop 			= 0x7f090061;
		public static final int wifi_p2p_clear_groups_button_text 	= 0x7f090062;
		public static final int write_settings_permission 			= 0x7f090063;
		public static final int xiaomi_access_autostart 			= 0x7f090064;
		public static final int xiaomi_toggle_off_first 			= 0x7f090065;
		public static final int yes 								= 0x7f090066;
	}

	/**
	 * Each array lists attribute ids, and each companion int is a position in that array, not an
	 * id. A lookup therefore reads the array at that index to get the attribute.
	 */
	public static final class Styleable {
		// styleable FontFamily
		public static final int[] FontFamily = {
			0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006
		};
		/**
		 * The indices 0 to 5 follow the array, which equals Attrs.fontProviderAuthority
		 * (0x7f010001) through Attrs.fontProviderQuery (0x7f010006). For example,
		 * FontFamily[FontFamily_fontProviderFetchTimeout] is FontFamily[3], which is 0x7f010004,
		 * the value of Attrs.fontProviderFetchTimeout.
		 */
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		
		// styleable FontFamilyFont
		public static final int[] FontFamilyFont = {
			0x01010532, 0x01010533, 0x0101053f, 0x7f010000, 0x7f010007, 0x7f010008
		};
		/**
		 * This array mixes Android framework attributes (package byte 0x01) with app attributes
		 * (0x7f). It is in ascending id order, so the three framework ids come first. The indices
		 * follow that order rather than the names: android_fontWeight is 1 (0x01010533) and
		 * android_fontStyle is 2 (0x0101053f).
		 */
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontWeight = 1;
		/**
		 * Indices 3 to 5 select the app attributes: 3 gives 0x7f010000 (Attrs.font), 4 gives
		 * 0x7f010007 (Attrs.fontStyle) and 5 gives 0x7f010008 (Attrs.fontWeight).
		 */
		public static final int FontFamilyFont_font = 3;
		public static final int FontFamilyFont_fontStyle = 4;
		public static final int FontFamilyFont_fontWeight = 5;
	}
	
	/**
	 * Style ids use type byte 0x0a and hold 11 consecutive entries, 0x7f0a0000 to 0x7f0a000a.
	 * Underscores in names such as TextAppearance_Compat_Notification stand where the style name
	 * has dots.
	 */
	public static final class Style {
		public static final int AppBaseTheme = 0x7f0a0000;
		public static final int AppTheme = 0x7f0a0001;
		public static final int SettingsTheme				= 0x7f0a0002;
		public static final int TextAppearance_Compat_Notification	= 0x7f0a0003;
		public static final int TextAppearance_Compat_Notification_Info	= 0x7f0a0004;
		public static final int TextAppearance_Compat_Notification_Line2	= 0x7f0a0005;
		public static final int TextAppearance_Compat_Notification_Time	= 0x7f0a0006;
		public static final int TextAppearance_Compat_Notification_Title	= 0x7f0a0007;
		public static final int Theme_Transparent					= 0x7f0a0008;
		public static final int Widget_Compat_NotificationActionContainer	= 0x7f0a0009;
		public static final int Widget_Compat_NotificationActionText	= 0x7f0a000a;
	}
	
	/**
	 * Raw resource ids use type byte 0x0c and hold four consecutive entries, 0x7f0c0000 to
	 * 0x7f0c0003.
	 */
	public static final class Raw {
		public static final int apns			= 0x7f0c0000;
		public static final int mms_config		= 0x7f0c0001;
		public static final int provider_paths 	= 0x7f0c0002;
		public static final int settings		= 0x7f0c0003;
	}

	/**
	 * The single integer resource uses type byte 0x07.
	 */
	public static final class Integers {
		public static final int status_bar_notification_info_maxnum	= 0x7f070000;
	}
	
	/**
	 * The single boolean resource uses type byte 0x02.
	 */
	public static final class Bools {
		public static final int abc_action_bar_embed_tabs = 0x7f020000;
	}
	
	/**
	 * Attribute ids use type byte 0x01 and hold nine consecutive entries, 0x7f010000 to
	 * 0x7f010008. The Styleable arrays repeat these numbers by value, so changing one here also
	 * means changing the matching array element.
	 */
	public static final class Attrs {
		public static final int font = 0x7f010000;
		public static final int fontProviderAuthority = 0x7f010001;
		public static final int fontProviderCerts = 0x7f010002;
		public static final int fontProviderFetchStrategy = 0x7f010003;
		public static final int fontProviderFetchTimeout = 0x7f010004;
		public static final int fontProviderPackage = 0x7f010005;
		public static final int fontProviderQuery = 0x7f010006;
		public static final int fontStyle = 0x7f010007;
		public static final int fontWeight = 0x7f010008;
	}
}
