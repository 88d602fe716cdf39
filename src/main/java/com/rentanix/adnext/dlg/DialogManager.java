package com.rentanix.adnext.dlg;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the start ("@start") and exit ("@exit") dialogs of the campaign and the positions that
 * show an interstitial. Definitions and show counts are kept in the preferences.
 */
public class DialogManager {

	public static DialogManager instance = null;

	/**
	 * Gets what 10 once, on the first rebuild after it is set, so one start shows one start dialog.
	 */
	public Handler handler = null;

	private String interstitials = "";
	private HashMap<String, ArrayList<DialogItem>> dialogs = new HashMap<String, ArrayList<DialogItem>>();

	public static DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	/**
	 * Drops the dialogs and interstitial positions of an earlier schedule.
	 */
	public void prepare() {
		interstitials = "";
		dialogs.clear();
	}

	public void release() {
		prepare();
		handler = null;
	}

	/**
	 * @param inters the schedule's positions with an interstitial, e.g. "@start,@exit".
	 */
	public void setInterstitials(String inters) {
		this.interstitials = inters;
	}

	public boolean canShow(String position) {
		return interstitials.contains(position);
	}

	public ArrayList<DialogItem> getDialogs(String position) {
		return dialogs.get(position);
	}

	public static int getShowCount(Context context, String id) {
		return (int) PlatformManager.getInstance().getLongPref(context, "dlg_count", id);
	}

	public void increaseShowCount(Context context, String id) {
		PlatformManager.getInstance().setLongPref(context, "dlg_count", id, getShowCount(context, id) + 1);
	}

	/**
	 * @return the saved definition of the dialog, or null.
	 */
	public String getDialog(Context context, String id) {
		String definition = PlatformManager.getInstance().getStringPref(context, "dlg_def", id);
		return definition.equals("") ? null : definition;
	}

	public void saveDialog(Context context, String id, String definition) {
		PlatformManager.getInstance().setStringPref(context, "dlg_def", id, definition);
	}

	/**
	 * Rebuilds the dialogs from the campaign's list "dialog" and the saved definitions
	 * ({"id", "condition", "maxCount", "ratio", "position"}), then sends what 10 to handler and
	 * drops it.
	 * @param fetched whether the campaign was just fetched; the dialogs are rebuilt the same way.
	 */
	public void updateDialogs(Context context, String adlibKey, boolean fetched) {
		HashMap<String, ArrayList<DialogItem>> items = new HashMap<String, ArrayList<DialogItem>>();
		try {
			JSONArray ids = new JSONArray(PlatformManager.getInstance().getStringPref(context, "dialog", adlibKey));
			for (int i = 0; i < ids.length(); i++) {
				String definition = getDialog(context, ids.getString(i));
				if (definition == null) {
					continue;
				}
				JSONObject json = new JSONObject(definition);
				DialogItem item = new DialogItem();
				item.id = json.getString("id");
				item.condition = json.getString("condition");
				item.maxCount = json.getInt("maxCount");
				item.ratio = json.getInt("ratio");

				String position = json.getString("position");
				if (!items.containsKey(position)) {
					items.put(position, new ArrayList<DialogItem>());
				}
				items.get(position).add(item);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
		}
		dialogs = items;

		if (handler != null) {
			handler.sendEmptyMessage(10);
			handler = null;
		}
	}
}
