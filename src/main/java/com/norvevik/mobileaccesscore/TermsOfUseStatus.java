/*
 * Record of one terms-of-use acceptance with final fields, round-tripped through JSON for storage.
 * toJson writes dates as ISO strings through the date utility, and fromJson parses them back as
 * UTC dates. Absent dates come back as null in both directions.
 */
package com.norvevik.mobileaccesscore;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class TermsOfUseStatus extends OpenpathDateUtil {

	private final int versionId;
	private final Date acceptedAt;
	private final boolean savedToServer;
	private final Date lastCheckedAt;
	private final String localFileName;

	public TermsOfUseStatus(int versionId, Date acceptedAt, boolean savedToServer, Date lastCheckedAt, String localFileName) {
		this.versionId = versionId;
		this.acceptedAt = acceptedAt;
		this.savedToServer = savedToServer;
		this.lastCheckedAt = lastCheckedAt;
		this.localFileName = localFileName;
	}

	public Date getAcceptedAt() {
		return acceptedAt;
	}

	public Date getLastCheckedAt() {
		return lastCheckedAt;
	}

	public String getLocalFileName() {
		return localFileName;
	}

	public int getVersionId() {
		return versionId;
	}

	public boolean isSavedToServer() {
		return savedToServer;
	}

	public JSONObject toJson() {
		JSONObject result = new JSONObject();

		try {
			result.put("versionId", versionId);
			// A null date is put as a null value, which JSONObject.put treats as removing the key,
			// so the field is absent in the output. A null localFileName is handled the same way.
			String acceptedAtDateStr = acceptedAt != null ? OpenpathDateUtil.parseDateToISOString(acceptedAt) : null;
			result.put("acceptedAt", acceptedAtDateStr);
			result.put("isSavedToServer", savedToServer);
			String lastCheckedAtDateStr = lastCheckedAt != null ? OpenpathDateUtil.parseDateToISOString(lastCheckedAt) : null;
			result.put("lastCheckedAt", lastCheckedAtDateStr);
			result.put("localFileName", localFileName);
		} catch (Exception e) {
			OpenpathLogging.e("TermsOfUseStatus toJSON error", e);
		}

		return result;
	}

	public static TermsOfUseStatus fromJson(String raw) throws JSONException {

		JSONObject json = new JSONObject(raw);

		// versionId and isSavedToServer are required: getInt and getBoolean throw JSONException
		// when they are missing, and that exception reaches the caller.
		int versionId = json.getInt("versionId");

		// optString returns "" for an absent key, which is read as no date. This pairs with toJson
		// omitting null dates.
		String acceptedAtStr = json.optString("acceptedAt");
		Date acceptedAtDate = acceptedAtStr.isEmpty() ? null : OpenpathDateUtil.parseStringToUTCDate(acceptedAtStr);

		boolean isSavedToServer = json.getBoolean("isSavedToServer");

		String lastCheckedAtStr = json.optString("lastCheckedAt");
		Date lastCheckedAtDate = lastCheckedAtStr.isEmpty() ? null : OpenpathDateUtil.parseStringToUTCDate(lastCheckedAtStr);


		String localFileName = null;
		// A missing localFileName leaves the field null instead of failing the whole parse.
		try {
			localFileName = json.getString("localFileName");
		} catch (JSONException e) {
			// nop
		}

		return new TermsOfUseStatus(versionId, acceptedAtDate, isSavedToServer, lastCheckedAtDate, localFileName);
	}

}
