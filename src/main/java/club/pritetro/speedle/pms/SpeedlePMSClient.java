/*
 * Client for a policy-management REST API whose base address is held by the parent class and read
 * through getServerUrl. The four URL helpers build paths under /policy-mgmt/v1, with policies and
 * role policies nested under a service name. Each public method sends one request through the nutz
 * Http helper, checks the status code, and either parses the JSON body into domain objects or
 * throws a RuntimeException with an empty message. Apart from the inherited server URL, no state
 * is kept between calls.
 */
package club.pritetro.speedle.pms;

import club.pritetro.speedle.client.SpeedleClient;
import club.pritetro.speedle.pms.domain.Policy;
import club.pritetro.speedle.pms.domain.RolePolicy;
import club.pritetro.speedle.pms.domain.Service;
import club.pritetro.speedle.pms.domain.ServiceType;

import java.util.List;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.http.Request;
import org.nutz.http.Response;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

public class SpeedlePMSClient extends SpeedleClient {

	public SpeedlePMSClient(final String serverUrl) {
		super(serverUrl);
	}

	/**
	 * A blank name (null, empty or whitespace) gives the collection URL; otherwise the name is
	 * appended, so "app1" gives ".../policy-mgmt/v1/service/app1".
	 */
	protected String serviceUrl(final String name) {
		if (Strings.isBlank(name)) {
			return String.format("%s/policy-mgmt/v1/service", getServerUrl());
		}
		return String.format("%s/policy-mgmt/v1/service/%s", getServerUrl(), name);
	}

	/**
	 * Only policyId is checked for blankness; serviceName is always inserted, so a null service
	 * name gives ".../service/null/policy".
	 */
	protected String policyUrl(final String serviceName, final String policyId) {
		if (Strings.isBlank(policyId)) {
			return String.format("%s/policy-mgmt/v1/service/%s/policy", getServerUrl(), serviceName);
		}
		return String.format("%s/policy-mgmt/v1/service/%s/policy/%s", getServerUrl(), serviceName, policyId);
	}

	/**
	 * Same pattern as serviceUrl, but under the discover-request path; a blank service name gives
	 * the collection URL.
	 */
	protected String discoverUrl(final String serviceName) {
		if (Strings.isBlank(serviceName)) {
			return String.format("%s/policy-mgmt/v1/discover-request", getServerUrl());
		}
		return String.format("%s/policy-mgmt/v1/discover-request/%s", getServerUrl(), serviceName);
	}

	/**
	 * Same shape as policyUrl, with role-policy in place of policy in the path.
	 */
	protected String rolePolicyUrl(final String serviceName, final String policyId) {
		if (Strings.isBlank(policyId)) {
			return String.format("%s/policy-mgmt/v1/service/%s/role-policy", getServerUrl(), serviceName);
		}
		return String.format("%s/policy-mgmt/v1/service/%s/role-policy/%s", getServerUrl(), serviceName, policyId);
	}

	/**
	 * List all services
	 * 
	 * @return List<Service>
	 */
	public List<Service> listServices() {
		// Services are mapped field by field instead of through Json.fromJson, so a missing "type"
		// becomes "" and ServiceType.from turns it into APPLICATION.
		Response resp = Http.get(serviceUrl(null));
		if (resp.isOK()) {
			return Json.fromJsonAsList(NutMap.class, resp.getContent()).stream().map(data -> {
				return Service.builder().name(data.getString("name", "")).type(ServiceType.from(data.getString("type", ""))).build();
			}).toList();
		} else {
			// Any response where isOK is false ends here; the exception carries neither the status
			// nor the body.
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * Create a new service
	 * 
	 * @param service
	 * @return Service
	 */
	public Service createService(final Service service) {
		// Only name and the type code are sent, e.g. K8S is sent as "k8s-cluster"; a null type
		// fails in getCode before any request is made; 5000 is the timeout in milliseconds.
		Response resp = Http.post3(serviceUrl(null),
			Json.toJson(NutMap.NEW().addv("name", service.getName()).addv("type", service.getType().getCode())),
			Header.create().asJsonContentType(), 5000);
		// Only 201 counts as created; any other status, including 200, throws.
		if (resp.getStatus() == 201) {
			NutMap data = Lang.map(resp.getContent());
			// Unlike listServices, no "" defaults are given, so missing fields are passed through
			// as read from the map.
			return Service.builder().name(data.getString("name")).type(ServiceType.from(data.getString("type"))).build();
		} else {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * Clear all services !
	 */
	public void clearServices() {
		// DELETE with no parameters or headers and 5000 ms timeouts, aimed at the collection URL,
		// so it targets every service.
		Response resp = Http.httpReq(serviceUrl(null), Request.METHOD.DELETE, null, null, 5000, 5000);
		// Success is exactly 204; a 200 or 202 still throws.
		if (204 != resp.getStatus()) {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * Get service details by name
	 * 
	 * @param name
	 * @return Service
	 */
	public Service service(final String name) {
		Response resp = Http.get(serviceUrl(name));
		if (resp.isOK()) {
			NutMap data = Lang.map(resp.getContent());
			return Service.builder().name(data.getString("name")).type(ServiceType.from(data.getString("type"))).build();
		} else {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * Delete a exists service by name.
	 * 
	 * @param name
	 */
	public void deleteService(final String name) {
		Response resp = Http.httpReq(serviceUrl(name), Request.METHOD.DELETE, null, null, 5000, 5000);
		if (204 != resp.getStatus()) {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * Create a new policy
	 * 
	 * @param serviceName
	 * @param policy
	 * @return Policy
	 */
	public Policy createPolicy(final String serviceName, final Policy policy) {
		// The whole Policy object is serialized, and the returned body is parsed back into a new
		// Policy rather than updating the argument.
		Response resp = Http.post3(policyUrl(serviceName, null), Json.toJson(policy), Header.create().asJsonContentType(), 5000);
		if (resp.getStatus() == 201) {
			return Json.fromJson(Policy.class, resp.getContent());
		} else {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * List all policies
	 * 
	 * @param serviceName
	 * @return List<Policy>
	 */
	public List<Policy> listPolicies(final String serviceName) {
		Response resp = Http.get(policyUrl(serviceName, null));
		if (resp.isOK()) {
			return Json.fromJsonAsList(Policy.class, resp.getContent());
		} else {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * Clear all service's policies !
	 * 
	 * @param serviceName
	 */
	public void clearPolicies(String serviceName) {
		// Because policyId is null, this targets the whole policy collection of one service.
		Response resp = Http.httpReq(policyUrl(serviceName, null), Request.METHOD.DELETE, null, null, 5000, 5000);
		if (204 != resp.getStatus()) {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * Get policy details by serviceName, policyId
	 * 
	 * @param serviceName
	 * @param policyId
	 * @return Policy
	 */
	public Policy policy(final String serviceName, final String policyId) {
		Response resp = Http.get(policyUrl(serviceName, policyId));
		if (resp.isOK()) {
			return Json.fromJson(Policy.class, resp.getContent());
		} else {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * Delete a exists policy by serviceName, policyId.
	 * 
	 * @param serviceName
	 * @param policyId
	 */
	public void deletePolicy(final String serviceName, final String policyId) {
		// policyUrl falls back to the collection URL when policyId is blank, so a blank id here
		// deletes every policy of the service.
		Response resp = Http.httpReq(policyUrl(serviceName, policyId), Request.METHOD.DELETE, null, null, 5000, 5000);
		if (204 != resp.getStatus()) {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * Create a role policy
	 * 
	 * @param serviceName
	 * @param policy
	 * @return RolePolicy
	 */
	public RolePolicy createRolePolicy(final String serviceName, final RolePolicy policy) {
		// Same flow as createPolicy, but against the role-policy collection and with RolePolicy as
		// the type.
		Response resp = Http.post3(rolePolicyUrl(serviceName, null), Json.toJson(policy), Header.create().asJsonContentType(), 5000);
		if (resp.getStatus() == 201) {
			return Json.fromJson(RolePolicy.class, resp.getContent());
		} else {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * List role policies
	 * 
	 * @param serviceName
	 * @return List<RolePolicy>
	 */
	public List<RolePolicy> listRolePolicies(final String serviceName) {
		Response resp = Http.get(rolePolicyUrl(serviceName, null));
		if (resp.isOK()) {
			return Json.fromJsonAsList(RolePolicy.class, resp.getContent());
		} else {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * Clear all role policies
	 * 
	 * @param serviceName
	 */
	public void clearRolePolicies(String serviceName) {
		Response resp = Http.httpReq(rolePolicyUrl(serviceName, null), Request.METHOD.DELETE, null, null, 5000, 5000);
		if (204 != resp.getStatus()) {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * get role policy
	 * 
	 * @param serviceName
	 * @param policyId
	 * @return RolePolicy
	 */
	public RolePolicy rolePolicy(String serviceName, String policyId) {
		Response resp = Http.get(rolePolicyUrl(serviceName, policyId));
		if (resp.isOK()) {
			return Json.fromJson(RolePolicy.class, resp.getContent());
		} else {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}

	/**
	 * delete role policy
	 * 
	 * @param serviceName
	 * @param policyId
	 */
	public void deleteRolePolicy(String serviceName, String policyId) {
		// As with deletePolicy, a blank policyId targets the whole role-policy collection of the
		// service.
		Response resp = Http.httpReq(rolePolicyUrl(serviceName, policyId), Request.METHOD.DELETE, null, null, 5000, 5000);
		if (204 != resp.getStatus()) {
			throw Lang.makeThrow(RuntimeException.class, "");
		}
	}
}
