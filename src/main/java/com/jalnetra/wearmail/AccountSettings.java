/*
 * Reads one mail account's settings from a private SharedPreferences file named after the account;
 * registerForSync hands that file to the app's settings sync. Each getter returns a fixed default
 * when its key is absent. Vibration pattern, sound resource and sound volume are resolved in three
 * levels: a per-topic key, then a per-sender key, then the account-wide key. A null or "default"
 * value at one level falls through to the next. The key builders take a context and an account but
 * use neither, since the per-account file already keeps accounts apart.
 */
package com.jalnetra.wearmail;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ApplicationSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AccountSettings {

	public static void registerForSync(Context context, String account) {
		// Uses the same file name as getPreferrences, so the synced file is the one the getters
		// read.
		Connection.get(context, ApplicationSettings.class).
				registerPreferences(getPreferencesFileName(account));
	}

	public static String getPreferencesFileName(String account) {
		return account + "_preferences";
	}

	/**
	 * Opens the file in private mode; every getter below reads through this method.
	 */
	private static SharedPreferences getPreferrences(Context context, String account) {
		return context.getSharedPreferences(getPreferencesFileName(account), Context.MODE_PRIVATE);
	}

	public static boolean showCards(Context context, String account) {
		return getPreferrences(context, account).getBoolean("account_show_cards", true);
	}

	public static boolean removeReadCards(Context context, String account) {
		return getPreferrences(context, account).getBoolean("account_remove_read_cards", true);
	}

	public static String vibrateCardPattern(Context context, String account, MailApi.MailMessage mailMessage) {
		// If the topic key holds "default" and the sender key holds "100,200", the result is
		// "100,200". With neither key set the account value is returned, or "default" if that is
		// absent too.
		String pattern = getPreferrences(context, account).getString(vibrateTopicCardPatternKey(context, account, MailToString.getTopic(mailMessage)), null);
		if (pattern == null || "default".equals(pattern)) {
			pattern = getPreferrences(context, account).getString(vibrateSenderCardPatternKey(context, account, mailMessage.from), null);
			if (pattern == null || "default".equals(pattern)) {
				pattern = getPreferrences(context, account).getString(AccountSettings.vibrateAccountCardPatternKey(context, account), "default");
			}
		}
		return pattern;
	}

	public static String vibrateTopicCardPatternKey(Context context, String account, String topic) {
		// Topic and sender keys are built from the raw topic text and sender address, so each
		// distinct topic or sender gets its own key.
		return "account_card_vibrate_pattern_topic_" + topic;
	}

	public static String vibrateSenderCardPatternKey(Context context, String account, MailApi.MailAddress from) {
		return "account_card_vibrate_pattern_sender_" + from.email;
	}

	public static String vibrateAccountCardPatternKey(Context context, String account) {
		return "account_card_vibrate_pattern";
	}

	public static boolean stackCards(Context context, String account) {
		return getPreferrences(context, account).getBoolean("account_card_style_stack", true);
	}

	public static String getCardContent(Context context, String account) {
		return getPreferrences(context, account).getString("account_card_style_content", "beginning");
	}

	public static boolean markCardsAsRead(Context context, String account) {
		return getPreferrences(context, account).getBoolean("account_mark_cards_as_read", true);
	}

	public static boolean archiveCardsAsRead(Context context, String account) {
		return getPreferrences(context, account).getBoolean("account_archive_cards", false);
	}

	public static Set<String> getCardCategories(Context context, String account) {
		// An empty set means no category filter; see showCardForCategory.
		return getPreferrences(context, account).getStringSet("account_card_categories", Collections.<String>emptySet());
	}

	public static Set<String> getSelectedCategories(Context context, String account) {
		return getPreferrences(context, account).getStringSet("account_settings_select_categories", Collections.<String>emptySet());
	}

	public static boolean showCardForCategory(Context context, String account, MailApi.MailThread mailThread) {
		Set<String> cardCategories = AccountSettings.getCardCategories(context, account);
		// With no categories chosen every thread gets a card. Otherwise only the thread's last
		// message is checked, and a card is shown if any of its categories was chosen.
		if (cardCategories.size() != 0) {
			MailApi.MailMessage mailMessage = mailThread.messages.get(mailThread.messages.size() - 1);
			for (String name : mailMessage.categories) {
				if (cardCategories.contains(name)) {
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The sender name for sent mail; empty when none is set.
	 */
	public static String getRealName(Context context, String account) {
		return getPreferrences(context, account).getString("account_real_name", "");
	}

	/**
	 * The sender address used instead of the account; empty when none is set.
	 */
	public static String getAlias(Context context, String account) {
		return getPreferrences(context, account).getString("account_alias", "");
	}

	public static String getSignature(Context context, String account) {
		return getPreferrences(context, account).getString("account_signature", "");
	}

	public static List<String> getTextChoices(Context context, String account) {
		// The value holds one choice per line; lines are trimmed and blank ones dropped, so "Yes\n
		// \n No " gives ["Yes", "No"].
		String[] choiceArray = getPreferrences(context, account).getString("account_text_choices", "").split("\n");
		List<String> choiceList = new ArrayList<String>();
		for (String choice : choiceArray) {
			if (choice.trim().length() > 0) {
				choiceList.add(choice.trim());
			}
		}
		return choiceList;
	}

	public static String autoLoadAttachments(Context context, String account) {
		return getPreferrences(context, account).getString("account_autoload_images", "small");
	}

	public static boolean markAsRead(Context context, String account) {
		return getPreferrences(context, account).getBoolean("account_mark_as_read", true);
	}

	public static String getMailActions(Context context, String account) {
		return getPreferrences(context, account).getString("account_mail_actions", "default");
	}

	/**
	 * Same topic, sender and account cascade as vibrateCardPattern, ending in "default" when no
	 * level is set.
	 */
	public static String soundResource(Context context, String account, MailApi.MailMessage mailMessage) {
		String resource = getPreferrences(context, account).getString(soundResourceTopicKey(context, account, MailToString.getTopic(mailMessage)), null);
		if (resource == null || "default".equals(resource)) {
			resource = getPreferrences(context, account).getString(soundResourceSenderKey(context, account, mailMessage.from), null);
			if (resource == null || "default".equals(resource)) {
				resource = getPreferrences(context, account).getString(soundResourceAccountKey(context, account), "default");
			}
		}
		return resource;
	}

	/**
	 * Same cascade again, here for the volume string.
	 */
	public static String soundVolume(Context context, String account, MailApi.MailMessage mailMessage) {
		String volume = getPreferrences(context, account).getString(soundVolumeTopicKey(context, account, MailToString.getTopic(mailMessage)), null);
		if (volume == null || "default".equals(volume)) {
			volume = getPreferrences(context, account).getString(soundVolumeSenderKey(context, account, mailMessage.from), null);
			if (volume == null || "default".equals(volume)) {
				volume = getPreferrences(context, account).getString(soundVolumeAccountKey(context, account), "default");
			}
		}
		return volume;
	}

	public static String soundResourceAccountKey(Context context, String account) {
		return "account_card_sound_resource";
	}

	public static String soundVolumeAccountKey(Context context, String account) {
		return "account_card_sound_volume";
	}

	public static String soundResourceSenderKey(Context context, String account, MailApi.MailAddress from) {
		return "account_card_sound_resource_sender_" + from.email;
	}

	public static String soundVolumeSenderKey(Context context, String account, MailApi.MailAddress from) {
		return "account_card_sound_volume_sender_" + from.email;
	}

	public static String soundResourceTopicKey(Context context, String account, String topic) {
		return "account_card_sound_resource_topic_" + topic;
	}

	public static String soundVolumeTopicKey(Context context, String account, String topic) {
		return "account_card_sound_volume_topic_" + topic;
	}

	/**
	 * The same key that getSelectedCategories reads.
	 */
	public static String selectCategoryKey() {
		return "account_settings_select_categories";
	}

}
