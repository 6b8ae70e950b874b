/*
 * authenticate calls the helper's methods in this order: getAuthenticationUrl,
 * fillPostRequestObject, extractResponseMap, verifyResponse, then checkServerResultOfRequest,
 * whose exception or null decides the result. A success stores the time under LAST_LOGIN in the
 * app settings, and isLoginDue compares that time with the helper's period.
 */
package net.pritenia.adaptation.elements;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.pritenia.adaptation.sal.MHSystem;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The login flow: a HelperBase supplies the society's fields, URL and answer checks; this class posts the
 * credentials and records when the last login succeeded, so that a new one is due after the helper's period.
 */
public class MHUserAuthentication {

	static final String LAST_LOGIN = "last_login";
	/** An app setting, unset by default: scheme, host and port that replace those of the authentication URL. */
	public static final String AUTHENTICATION_HOST = "authentication_host";

	public static class EventLogInfo {
		public String iUserId;
		public String iUrl;
	}

	public static abstract class HelperBase {
		public abstract void fillRequiredFields(MHMetadata.RequiredFields aRequiredFields);
		public abstract boolean displayInfoInView(Object aParent);
		public abstract Object fillPostRequestObject(Map<Object, Object> aCredentials);
		public abstract Map<Object, Object> extractResponseMap(String aResponse) throws Exception;
		public abstract String verifyResponse(Map<Object, Object> aRespMap, HttpUriRequest req);
		public abstract Exception checkServerResultOfRequest(HttpResponseException exep, String aMsg);
		public abstract String getAuthenticationUrl(Map<Object, Object> aCredentials);
		public abstract int getReauthenticationPeriodInDays();
		public abstract String helpText();
		public abstract EventLogInfo eventLogInfo();
	}

	HelperBase iHelper;

	public MHUserAuthentication(HelperBase aHelper) {
		iHelper = aHelper;
	}

	public boolean isLoginDue() {
		// With no stored login the time counts from 0, so a login is due at once. For example, a
		// period of 30 days needs 30 × 86400000 = 2592000000 ms to have passed, and a period of 0
		// makes every call due.
		long last = MHSystem.settings().getLong(LAST_LOGIN, 0);
		return System.currentTimeMillis() - last >= iHelper.getReauthenticationPeriodInDays() * 86400000L;
	}

	/**
	 * Posts the credentials as a form. Returns null on success, which is recorded, or the error's text.
	 */
	@SuppressWarnings("unchecked")
	public String authenticate(Map<Object, Object> aCredentials) {
		Exception exc;
		// Each call uses a fresh client, which is shut down in finally whatever the outcome.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(hostUrl(iHelper.getAuthenticationUrl(aCredentials)));
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			// fillPostRequestObject must return a Map. Each key and value goes through
			// String.valueOf, so a null value is posted as the text null.
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) iHelper.fillPostRequestObject(aCredentials)).entrySet()) {
				form.add(new BasicNameValuePair(String.valueOf(e.getKey()), String.valueOf(e.getValue())));
			}
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			// BasicResponseHandler returns the body for a status below 300 and throws
			// HttpResponseException for any other status; the first catch passes that exception to
			// the helper.
			String answer = client.execute(post, new BasicResponseHandler());
			// The text from verifyResponse goes to checkServerResultOfRequest with no HTTP
			// exception; a null result means the login succeeded.
			exc = iHelper.checkServerResultOfRequest(null, iHelper.verifyResponse(iHelper.extractResponseMap(answer), post));
		} catch (HttpResponseException e) {
			exc = iHelper.checkServerResultOfRequest(e, null);
			// A status the helper lets through is still no login.
			if (exc == null) exc = e;
		} catch (Exception e) {
			exc = e;
		} finally {
			client.getConnectionManager().shutdown();
		}
		if (exc == null) {
			MHSystem.settings().edit().putLong(LAST_LOGIN, System.currentTimeMillis()).apply();
		}
		return exc == null ? null : exc.getLocalizedMessage();
	}

	static String hostUrl(String aUrl) {
		String host = MHSystem.settings().getString(AUTHENTICATION_HOST, null);
		// The setting is joined directly to the URL's raw path, dropping the query and fragment.
		// For example, a setting S and a path /auth/login give S/auth/login, so S should not end
		// with a slash.
		return host == null ? aUrl : host + URI.create(aUrl).getRawPath();
	}
}
