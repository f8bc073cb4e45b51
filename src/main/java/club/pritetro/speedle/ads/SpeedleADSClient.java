/*
 * Sends an access-check Context as JSON to a Speedle authorization server and maps the reply to
 * Java types. Each call builds its URL from the base address held by SpeedleClient and posts with
 * a JSON content-type header and a timeout of 5000. It parses the body only when the response
 * reports success; otherwise it returns a fallback of null, false or an empty list instead of
 * throwing. The calls share only the base URL, so they can be made in any order.
 */
package club.pritetro.speedle.ads;

import club.pritetro.speedle.ads.domain.Context;
import club.pritetro.speedle.ads.domain.Diagnose;
import club.pritetro.speedle.client.SpeedleClient;
import club.pritetro.speedle.pms.domain.Permission;

import java.util.List;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.json.Json;
import org.nutz.lang.Lang;

public class SpeedleADSClient extends SpeedleClient {

    public SpeedleADSClient(String serverUrl) {
        super(serverUrl);
    }

    /**
     * Returns the server's full explanation of a decision, or null on a non-OK status, so callers
     * must check for null.
     */
    public Diagnose diagnose(Context context) {
        Response response = Http.post3(String.format("%s/authz-check/v1/diagnose", getServerUrl()), Json.toJson(context),
                Header.create().asJsonContentType(), 5000);
        if (response.isOK())
            return Json.fromJson(Diagnose.class, response.getContent());
        return null;
    }

    public boolean discover(Context context) {
        Response response = Http.post3(String.format("%s/authz-check/v1/discover", getServerUrl()), Json.toJson(context),
                Header.create().asJsonContentType(), 5000);
        if (response.isOK()) {
            // Reads the "allowed" key from the reply map; discover and isAllowed parse the same
            // key from different endpoints.
            return Lang.map(response.getContent()).getBoolean("allowed");
        }
        return false;
    }

    public boolean isAllowed(Context context) {
        Response response = Http.post3(String.format("%s/authz-check/v1/is-allowed", getServerUrl()), Json.toJson(context),
                Header.create().asJsonContentType(), 5000);
        if (response.isOK()) {
            return Lang.map(response.getContent()).getBoolean("allowed");
        }
        return false;
    }

    public List<String> roles(Context context) {
        Response response = Http.post3(String.format("%s/authz-check/v1/all-granted-roles", getServerUrl()), Json.toJson(context),
                Header.create().asJsonContentType(), 5000);
        if (response.isOK()) {
            // Parses the body as a JSON array of role names; a non-OK status yields an empty list,
            // so no roles and a failed call look the same.
            return Json.fromJsonAsList(String.class, response.getContent());
        }
        return Lang.list();
    }

    public List<Permission> permissions(Context context) {
        Response response = Http.post3(String.format("%s/authz-check/v1/all-granted-permissions", getServerUrl()),
                Json.toJson(context),
                Header.create().asJsonContentType(), 5000);
        if (response.isOK()) {
            return Json.fromJsonAsList(Permission.class, response.getContent());
        }
        return Lang.list();
    }

}
