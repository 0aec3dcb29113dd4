/*
 * Wraps an HTTP JSON API that lists sections, the subnets in a section and the IP addresses in a
 * subnet. Each public query first calls login, which stores a token in a field shared by all
 * methods. The query then sends a GET carrying that token in a "token" header, reads the whole
 * body as a string, shuts down its own client and parses the body with fastjson. The list queries
 * collect one string field from each object in the response's "data" array.
 */
package client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * A client for accessing the Phpipam API
 */
public class PhpipamClient {
    protected String endPoint;      //ip:port
    protected String appKey;        //username
    protected String appSecret;     //password
	private String login_token;
	private Date login_token_timestamp;
	
	public PhpipamClient(String endPoint, String appkey, String appSecret) {
		this.endPoint = endPoint;
		this.appKey = appkey;
		this.appSecret = appSecret;
		this.login_token_timestamp = null;
    }
	public void login() throws JSONException, LoginException, IOException{
		//end-point: /api/cjis/user/
		HttpClient httpClient = new DefaultHttpClient(); 

		// The credentials travel in the user-info part of the URL. URLEncoder does form encoding,
		// which turns a space into "+", and "+" would not mean a space here, so it is replaced
		// with %20; for example, user "a b" becomes "a%20b".
		String postUrl = "http://" + URLEncoder.encode(appKey, "UTF-8").replace("+", "%20") + ":" + URLEncoder.encode(appSecret, "UTF-8").replace("+", "%20") + "@" + endPoint + "/api/cjis/user/";
		
		HttpPost post = new HttpPost(postUrl); 
		HttpResponse response = httpClient.execute(post);
		
		String entity = EntityUtils.toString(response.getEntity()).trim();
		// The body has already been read in full by toString, so the connection can be released
		// here; every call builds and closes a fresh client.
		httpClient.getConnectionManager().shutdown();
		JSONObject data = JSONObject.parseObject(entity);
		// getInteger returns a boxed value, so a body without "code" fails on unboxing with a
		// NullPointerException instead of a LoginException.
		int responseCode = data.getInteger("code");
		if (responseCode == 200) {
			data = data.getJSONObject("data");
			this.login_token = data.getString("token");  
			return;
		} else {
			// Any other code, such as 401, ends here and leaves login_token holding whatever an
			// earlier login stored.
			throw new LoginException("Login failed. Please try again");
		}
    }
	
	//get the section id
	public List<String> getAllSectionId() throws JSONException, LoginException, IOException{
		// login and get token
	    login();
        // The list is built only after login succeeds, so a failed login throws before any request
        // for sections is sent.
        List<String> id_list = new ArrayList<String>();
        
		HttpClient httpClient = new DefaultHttpClient(); 
	    String url = "http://" + endPoint + "/api/cjis/sections/";
		HttpGet get = new HttpGet(url);
		
		get.addHeader("token", this.login_token);   //add the token header
		
		HttpResponse response = httpClient.execute(get);
		
		String entity = EntityUtils.toString(response.getEntity()).trim();
		httpClient.getConnectionManager().shutdown();
		JSONObject json = JSONObject.parseObject(entity);
		
		JSONArray data = json.getJSONArray("data");
		// An absent or null "data" yields an empty list rather than an error.
		if (data != null) {
			for(int i = 0; i < data.size(); i++) {
				JSONObject node = data.getJSONObject(i);
				// Ids are kept as the strings the server sends; an entry without "id" adds null.
				String id = node.getString("id");
				id_list.add(id);
				
			}
		}
		return id_list;
	  }
	
	//get the detail of the target section
	public String getSections(String sections_id) throws JSONException, LoginException, IOException {
		// login and get token
	    login();
	    
	    HttpClient httpClient = new DefaultHttpClient(); 
	    // The id is appended as given, so "3" requests /api/cjis/sections/3/.
	    String url = "http://" + endPoint + "/api/cjis/sections/" + sections_id + "/";
		HttpGet get = new HttpGet(url);
		
		get.addHeader("token", this.login_token);   //add the token header
		HttpResponse response = httpClient.execute(get);
		
		String entity = EntityUtils.toString(response.getEntity()).trim();
		httpClient.getConnectionManager().shutdown();
		JSONObject data = JSONObject.parseObject(entity);
		
		// The whole parsed response, including its code and any other fields, is serialized back
		// to text instead of only its "data" part.
		return String.valueOf(data);
	  }
	
	//get subnet id by sections id
	public List<String> getSubnetIdBySectionsId(String sections_id) throws JSONException, LoginException, IOException {
		login();
		List<String> subnet_id_list = new ArrayList<String>();
		HttpClient httpClient = new DefaultHttpClient(); 
		String url = "http://" + endPoint + "/api/cjis/sections/" + sections_id + "/subnets/";
		HttpGet get = new HttpGet(url);
		
		get.addHeader("token", this.login_token);   //add the token header
		HttpResponse response = httpClient.execute(get);
		
		String entity = EntityUtils.toString(response.getEntity()).trim();
		httpClient.getConnectionManager().shutdown();
		JSONObject json = JSONObject.parseObject(entity);
		// Testing through getString means a missing or null "data" skips the loop and returns an
		// empty list.
		if(json.getString("data") != null) {
			
			JSONArray data = json.getJSONArray("data");

			for(int i = 0; i < data.size(); i++) {
				System.out.println(0);
				JSONObject node = data.getJSONObject(i);
				String id = node.getString("id");
				subnet_id_list.add(id);
				
			}
		}
		
		return subnet_id_list;
	}
	
	//get the addresses of the target subnet
		public List<String> getSubnet(String subnet_id) throws JSONException, LoginException, IOException {
			login();
			List<String> ip_list = new ArrayList<String>();
			HttpClient httpClient = new DefaultHttpClient(); 
		    // Addresses are fetched per subnet id, typically one taken from
		    // getSubnetIdBySectionsId.
		    String url = "http://" + endPoint + "/api/cjis/subnets/" + subnet_id + "/addresses/";
			HttpGet get = new HttpGet(url);
			
			get.addHeader("token", this.login_token);   //add the token header
			HttpResponse response = httpClient.execute(get);
			
			String entity = EntityUtils.toString(response.getEntity()).trim();
			httpClient.getConnectionManager().shutdown();
			JSONObject json = JSONObject.parseObject(entity);
			if(json.getString("data") != null) {
				
				JSONArray data = json.getJSONArray("data");

				for(int i = 0; i < data.size(); i++) {
					
					JSONObject node = data.getJSONObject(i);
					// Each address object contributes its "ip" field; the other fields of the
					// entry are discarded.
					String ip = node.getString("ip");
					ip_list.add(ip);
					
				}
			}
			
			return ip_list;
		  }
}
