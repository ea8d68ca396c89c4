package com.belnovex.android.interfaces;

import org.json.JSONObject;

/**
 * Told of the campaign popup's buttons, each with the campaign's arguments as JSON.
 */
public interface OnCampaignClickListener {
	/**
	 * All three calls receive the campaign's arguments. Only the button that was pressed differs.
	 */
	void onClick(JSONObject data);

	void onClose(JSONObject data);

	void onNotToday(JSONObject data);
}
