/*
 * Converts an organisation record between JSON text and this object, storing each contact list in
 * JSON as one string joined with ", ". fromJson splits those strings into lists and toJson joins
 * them again, so a round trip keeps the entries as long as none of them contains ", " itself.
 */
package com.norvevik.mobileaccesscore.helium;

import com.norvevik.mobileaccesscore.OpenpathLogging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Org {
    public int id;
    public String opal;
    public String name;
    public String pictureUrl;
    public List<String> adminSupportContactEmails;
    public List<String> adminSupportContactPhoneNumbers;

    private Org(int id, String opal, String name, String pictureUrl, List adminSupportContactEmails, List adminSupportContactPhoneNumbers) {
        this.id = id;
        this.opal = opal;
        this.name = name;
        this.pictureUrl = pictureUrl;
        this.adminSupportContactEmails = adminSupportContactEmails;
        this.adminSupportContactPhoneNumbers = adminSupportContactPhoneNumbers;
    }

    public static Org fromJson(String jsonObjectString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonObjectString);

        int id = jsonObject.getInt("id");
        String opal = jsonObject.getString("opal");
        String name = jsonObject.getString("name");
        String pictureUrl = null;
        // pictureUrl stays null when the key is missing or holds JSON null.
        if (!jsonObject.isNull("pictureUrl")) {
            pictureUrl = jsonObject.getString("pictureUrl");
        }

        List adminSupportContactEmails;
        if (jsonObject.isNull("adminSupportContactEmails")) {
            adminSupportContactEmails = new ArrayList<String>();
        } else {
            // Arrays.asList returns a fixed-size list, so later adds or removes throw, unlike the
            // empty ArrayList used when the key is absent; "a, b" becomes two entries, while ""
            // becomes one empty entry rather than an empty list.
            adminSupportContactEmails = Arrays.asList(jsonObject.getString("adminSupportContactEmails").split(", "));
        }

        List adminSupportContactPhoneNumbers;

        if (jsonObject.isNull("adminSupportContactPhoneNumbers")) {
            adminSupportContactPhoneNumbers = new ArrayList<String>();
        } else {
            adminSupportContactPhoneNumbers = Arrays.asList(jsonObject.getString("adminSupportContactPhoneNumbers").split(", "));
        }
        return new Org(id, opal, name, pictureUrl, adminSupportContactEmails, adminSupportContactPhoneNumbers);
    }

    public JSONObject toJson() {
        JSONObject orgJSON = new JSONObject();
        try {
            orgJSON.put("id", this.id);
            orgJSON.put("opal", this.opal);
            orgJSON.put("name", this.name);
            // org.json's put drops the key when pictureUrl is null, and fromJson reads a missing
            // key back as null.
            orgJSON.put("pictureUrl", this.pictureUrl);
            orgJSON.put("adminSupportContactEmails", String.join(", ", this.adminSupportContactEmails));
            orgJSON.put("adminSupportContactPhoneNumbers", String.join(", ", this.adminSupportContactPhoneNumbers));
        } catch (Exception e) {
            // The error is only logged and the object built so far is returned, so callers always
            // get a non-null JSONObject.
            OpenpathLogging.e("Org toJSON error", e);
        }
        return orgJSON;

    }
}
