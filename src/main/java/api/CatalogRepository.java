package api;

import app.catalog.ProfileStore;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * Resolves access codes to the base URL of their account server, through the code list whose
 * address is the codes_url setting.
 */
public final class CatalogRepository {
    public final ProfileStore store;
    public String codesUrl;

    public CatalogRepository(ProfileStore store) {
        this.store = store;
        this.codesUrl = PXTVApp.instance.getString(R.string.codes_url);
    }

    // The list is a JSON object of code to base URL; each entry is stored as "remote_dns_" + code.
    public void loadCodes() throws IOException, JSONException {
        JSONObject codes = new JSONObject(CatalogParser.get(codesUrl));
        Iterator<String> keys = codes.keys();
        while (keys.hasNext()) {
            String code = keys.next();
            store.saveRemoteDns(code, codes.getString(code));
        }
    }

    /**
     * The base URL stored for the code, "" when the code is unknown.
     */
    public String resolveCode(String code) {
        return store.prefs.getString("remote_dns_" + code, "");
    }
}
