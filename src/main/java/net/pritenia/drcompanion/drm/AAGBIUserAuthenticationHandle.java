/*
 * Configures a society-member sign-in. It supplies two required text fields, a username and a
 * password, each of which must be non-empty. It shows a bundled intro page in the login WebView,
 * with an error page shown if loading fails. The credentials map is posted unchanged, and the JSON
 * reply is parsed into a map. verifyResponse then turns that map into null for success or an error
 * message, and checkServerResultOfRequest wraps that message in an Exception.
 */
package net.pritenia.drcompanion.drm;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritenia.eca3x1.R;

import java.util.Map;

import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHSystem;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;

// Supplies the login fields, the intro page and the server response checks
// used to authenticate society members.

public class AAGBIUserAuthenticationHandle extends MHUserAuthentication.HelperBase {

	private class WebObserver extends WebViewClient {
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        final String FN = "html/intro_error.html";
	        String url = MHSystem.MHResources.urlPath(FN);
	        view.loadUrl(url);
	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	boolean handled = false;
	    	if (ibPageLoadedByMe) {
	    		ibPageLoadedByMe = false;
	    		handled = true;
	    	}
	    	return handled;
	    }
	}

	static final String
	JSON_USERNAME = "username",
	JSON_PASSWORD = "password";
	
	@Override
	public void fillRequiredFields(MHMetadata.RequiredFields aRequiredFields) {
		
		aRequiredFields.clear();
		
		aRequiredFields.ibAllowsSkipWhenFieldsBlank = false;
		aRequiredFields.ibAllowsRegister = false;
		
		// The pattern ".{1}.*?" needs at least one character, so a blank field fails it.
		MHMetadata.RequiredFields.FieldInfo fi = new MHMetadata.RequiredFields.FieldInfo(".{1}.*?", JSON_USERNAME);
		aRequiredFields.put(R.id.edt_email, fi);
		fi.hint = "Society member user name"; 
		fi = new MHMetadata.RequiredFields.FieldInfo(".{1}.*?", JSON_PASSWORD);
        aRequiredFields.put(R.id.edt_key, fi);
        fi.hint = "Society member password";
        
		aRequiredFields.iFirstFieldId = R.id.edt_name;
		aRequiredFields.iLastFieldId = R.id.edt_key;

		MHSystem.MHResources resources = MHSystem.MHResources.get();
		resources.setObject("", 43);
		resources.setObject("User Name", 125);
		
	}

	boolean ibPageLoadedByMe;
	
	@Override
	public boolean displayInfoInView(Object aParent) {
        boolean result = false; 
        // The isInstance checks also reject null, so the result is true only when an Activity has
        // a WebView with that id.
        if (Activity.class.isInstance(aParent)) {
            Activity act = (Activity) aParent;
            View loginView = act.findViewById(R.id.loginInfoView);
            if (loginView != null && WebView.class.isInstance(loginView)) {
                // Set before the load starts, so the observer consumes the first navigation
                // request that follows.
                ibPageLoadedByMe = true;
                String url = MHSystem.MHResources.urlPath("html/intro.html");
                ((WebView)loginView).setWebViewClient(new WebObserver());
	        	((WebView)loginView).loadUrl(url);
	        	result = true;
            }
        }
        return result;
	}

	@Override
	public Object fillPostRequestObject(Map<Object, Object> aCredentials) {
		return aCredentials;
	}

	@Override
	public Map<Object, Object> extractResponseMap(String aResponse) throws Exception {
		return new MHJSON.JSON2Java().getMap(aResponse);
	}

	@Override
	public String verifyResponse(Map<Object, Object> aRespMap, HttpUriRequest req) {
		String msg = null;
		
		Object value = aRespMap.get("response_config");
		// When the reply nests its data under "response_config", the checks below read that inner
		// map.
		if (value != null && Map.class.isInstance(value))
			aRespMap = (Map)value;		
		if (aRespMap != null) {
			msg = (String)aRespMap.get("message");
			if (msg != null && String.class.isInstance(msg)) {
				// Any message other than "success" is returned as the error text itself.
				if (msg.equals("success")) {
					msg = null;
					value = aRespMap.get("roles");
					if (value != null && Map.class.isInstance(value)) {
						// role "8" grants member access
						msg = ((Map)value).get("8") != null
						? null
						: "Only members are allowed to access this content";
					} else 
						msg = "Missing or malformed 'roles' in server response";
				}
			} else
				msg = "Invalid server response"; 
		} else
			msg = "Invalid server response"; 
				
		return msg;
	}

	@Override
	public Exception checkServerResultOfRequest(HttpResponseException exep, String aMsg) {
		Exception exc = null;
		// A message from verifyResponse takes priority; otherwise the switch has only a default,
		// so every HTTP status code yields null.
		if (aMsg != null)
			exc = new Exception(aMsg);
		else if (exep != null) {
			int sc = exep.getStatusCode();
        	switch (sc) {
        	default:
        		break;
        	}
		}
		return exc;
	}

	@Override
	public String getAuthenticationUrl(Map<Object, Object> aCredentials) {
		// The credentials are not used; the URL is fixed.
		return "https://www.society.example/api/auth";
	}
	
	@Override
	public int getReauthenticationPeriodInDays() {
		return 7;
	}

	@Override
	public String helpText() {
		return "If you donn't know your Society membership number or your password please email the membership department at membership@society.example or call 000 0000 000. For all other support, or to provide feedback, please contact support@vendor.example";
	}
	
    @Override
    public MHUserAuthentication.EventLogInfo eventLogInfo() {
    	MHUserAuthentication.EventLogInfo eli = new MHUserAuthentication.EventLogInfo();
    	eli.iUserId = null;
    	eli.iUrl = "https://upload-proxy.vendor.example/upload_society";
    	return eli;
    }

	
}
