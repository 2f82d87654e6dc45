/*
 * Gives the plug-in its texts in two ways. NLS fills the public static fields when the class
 * loads. getString looks up a key at call time in the same properties file, through a separate
 * ResourceBundle.
 */
package com.privavik.eclipse.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the plug-in, read from messages.properties beside this class.
 */
public class Messages extends NLS {

	/**
	 * Both NLS and ResourceBundle resolve this base name on the class path. Moving or renaming
	 * messages.properties breaks both at class load.
	 */
	private static final String BUNDLE_NAME = "com.privavik.eclipse.core.messages"; //$NON-NLS-1$

	/**
	 * Runs at class initialization, before the static block below. If the bundle cannot be found,
	 * getBundle throws MissingResourceException, and the first use of Messages fails with an
	 * ExceptionInInitializerError.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Each of these fields gets the value stored under the key with exactly its name. A key must
	 * be renamed together with its field. The fields must stay public static and non-final, or NLS
	 * cannot assign them.
	 */
	public static String ConfigurationSummaryDialog_title;
	public static String ConfigurationSummaryDialog_text_date;
	public static String ConfigurationSummaryDialog_text_separator;
	public static String ConfigurationSummaryDialog_text_systemProperties;
	public static String ConfigurationSummaryDialog_text_operatingSystem;
	public static String ConfigurationSummaryDialog_text_operatingSystemVersion;
	public static String ConfigurationSummaryDialog_text_os_arch;
	public static String ConfigurationSummaryDialog_text_profile_arch;
	public static String ConfigurationSummaryDialog_text_ws;
	public static String ConfigurationSummaryDialog_text_javaVersion;
	public static String ConfigurationSummaryDialog_text_workspace;
	public static String ConfigurationSummaryDialog_text_vm_args;
	public static String ConfigurationSummaryDialog_text_sub_info;
	public static String ConfigurationSummaryDialog_text_eclipseDetails;
	public static String ConfigurationSummaryDialog_text_bp_title;
	public static String ConfigurationSummaryDialog_text_na;
	public static String ConfigurationSummaryDialog_text_eclipseStartupCommand;
	public static String ConfigurationSummaryDialog_text_key_value;
	public static String ConfigurationSummaryDialog_text_newline;
	public static String ConfigurationSummaryDialog_text_copyrightSymbol;
	/**
	 * Adding a text means adding both a field here and a key of the same name in
	 * messages.properties.
	 */
	public static String InfoProjectPropertiesPage_label_project;
	public static String InfoProjectPropertiesPage_group_javaStatistics;
	public static String InfoProjectPropertiesPage_label_sourceFolders;
	public static String InfoProjectPropertiesPage_label_packages;
	public static String InfoProjectPropertiesPage_label_classesAndInterfaces;
	public static String InfoProjectPropertiesPage_label_linesOfCode;
	public static String InfoProjectPropertiesPage_button_update;
	public static String InfoProjectPropertiesPage_button_updating;
	public static String InfoProjectPropertiesPage_label_lastUpdateUnavailable;
	public static String InfoProjectPropertiesPage_label_date_lastUpdated;
	public static String InfoProjectPropertiesPage_label_zero;
	/**
	 * Values that take arguments are filled in by callers through NLS.bind, which replaces {0},
	 * {1} and so on in order.
	 */
	public static String JavaVMUtility_dialog_jdk_doesnt_exist_title;
	public static String JavaVMUtility_dialog_jdk_doesnt_exist_message;
	public static String JavaVMUtility_dialog_jdk_not_jre_title;
	public static String JavaVMUtility_dialog_jdk_not_jre_message;
	public static String JavaVMUtility_jre_not_java5;
	public static String JavaVMUtility_jre_not_java6;
	public static String JavaVMUtility_launchconfig_default_server_type_id_attr;
	public static String JavaVMUtility_message_socket_missing_exception;
	public static String MELibraryFieldEditor_button_add_label;
	public static String MELibraryFieldEditor_button_edit_label;
	public static String MELibraryFieldEditor_button_remove_label;
	public static String MELibraryFieldEditor_button_up_label;
	public static String MELibraryFieldEditor_button_down_label;
	public static String MELibraryFieldEditor_dialog_browse_jar_title;
	public static String MELibraryFieldEditor_dialog_invalidfile_title;
	public static String MELibraryFieldEditor_dialog_invalidfile_message;
	public static String MELibraryFieldEditor_status_error_atleat_one_jar;
	public static String MELibraryPreferencePage2_button_view_readme;
	public static String MELibraryPreferencePage2_label_library_modules;
	public static String MELibraryPreferencePage2_message_cannot_find_readme;
	public static String MELibraryPreferencePage2_title_readme;
	public static String MELibraryWizardPage_title;
	public static String MELibraryWizardPage_description;
	public static String MELibraryWizardPage_error_selection_zero;
	public static String MELibraryWizardPage_error_selection_onlyone;
	public static String MELibraryWizardPage_list_library_selector_label;
	public static String MetricsCalculator_taskname_calcuatingMetrics;
	public static String MetricsCalculator_taskname_metricCalculation;
	public static String MetricsCalculator_taskname_traversingProjectTree;
	public static String MetricsCalculator_taskname_computingMetrics;
	public static String NewLibraryWizardPage_checkbox_myeclipse_libraries;
	public static String NewLibraryWizardPage_checkbox_user_libraries;
	public static String NewLibraryWizardPage_label_show;
	public static String NewLibraryWizardPage_label_select_libraries;
	public static String NewLibraryWizardPage_link_view_libraries;
	public static String NewLibraryWizardPage_warning_no_libraries_selected;
	public static String NewLibraryWizardPage_info_no_jars_in_libraries;
	public static String ProfilerLaunchRegistry_dialog_profiling_active_title;
	public static String ProfilerLaunchRegistry_dialog_profling_session_message;
	public static String TldsFieldEditor_button_add_tlds;
	public static String TldsFieldEditor_button_remove;
	public static String TldsFieldEditor_filtername_all_files;
	public static String UIUtil_error_only_one_element_selection;
	public static String UIUtil_error_only_file_selection;
	public static String UIUtil_message_dialog_restart;
	public static String UIUtil_message_dialog_cancel;
	public static String UIUtil_message_secure_dashboard_na;
	public static String UserLibraryPreferencePage_operation;
	public static String UserLibraryPreferencePage_operation_error;
	public static String UserLibraryPreferencePage_config_error_title;
	public static String UserLibraryPreferencePage_config_error_message;

	static {
		// Must stay after all field declarations. It assigns the fields reflectively once per
		// class load, so later edits to the properties file take effect only after a restart.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so that Messages is used only through its static members.
	 */
	private Messages() {
	}

	/**
	 * Looks a stored name up as a key. Text that is no key comes back unchanged; null and empty
	 * stay so.
	 */
	public static String getString(String key) {
		// Returning early keeps a null key away from ResourceBundle.getString, which throws
		// NullPointerException for null.
		if (key == null || key.length() == 0) {
			return key;
		}
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A name that is not a key is passed through. Callers can therefore store either a key
			// or literal text and display the result without checking which it was.
			return key;
		}
	}
}
