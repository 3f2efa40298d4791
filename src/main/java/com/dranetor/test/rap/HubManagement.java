package com.dranetor.test.rap;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HubManagement {
	
	/**
	 * Each of the four octets must be 0–255.
	 */
	private static final Pattern IPADDRESS_PATTERN = Pattern.compile(
			"^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}" +
			"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	public static final Logger log = Logger.getLogger(HubManagement.class);
	public String hub=null;
	public String hub_ip = null;
	private HashMap<String,Object> cfg;
	public ArrayList<String> loop_order = new ArrayList<String>();
	public int max_start_wait_time = 10*1000; //ms
	
	public HubManagement (HashMap hub_cfg) {
		// constructs a hub manager instance with a cfg hash of the following format
		/*
		  hubs:  { 
 			 hub1 :{ ip:'203.0.113.10',port:4444 },
			 hub2 :{ ip:'203.0.113.20',port:5555 }  
		  }
	     */
		this.cfg = hub_cfg;
	}
	
	public String url2key(String url) {
		// tries to match the url (or fraction) to a hub cfg entry 
		for (Map.Entry<String, Object> entry : cfg.entrySet()) {
		    HashMap info =(HashMap) entry.getValue();
		    String ip = (String) info.get("ip");
		    Long port = (Long) info.get("port");
		    String full_url = "http://"+ip+":"+port;
		    if (full_url.contains(url))
		    	return entry.getKey();
		}
		return null;
	}
	
	public void set_loop_order(String preferred) {

		/* if 'preferred' is an ip address: try only that ip.
		   otherwise, if 'preferred' (a cfg key or url) matches a configured
		   hub, try it first; then try the remaining configured hubs.
		 */
		String first_key =null;
		if (preferred!=null) {
			// Any value containing a dot is checked only as a bare IP; no configured hubs are
			// added, and a non-IP leaves loop_order empty.
			if (preferred.contains(".")) {
				Matcher matcher = IPADDRESS_PATTERN .matcher(preferred);
	            if (matcher.matches()) {
	            	loop_order.add(preferred);
					log.info("Manually specified hub ip :"+preferred);
				} else {
					log.error("Expected ip address for hub, got non-ip : " + preferred);
				}
				return;
			} else {
				if (preferred.contains("//")) {
					first_key = url2key(preferred);
				} else {
					first_key=preferred;
				}
				if (first_key!=null && cfg.containsKey(first_key)) {				
					// loop_order is only appended to, so repeated calls accumulate entries.
					loop_order.add(0, first_key);
				} else {
					log.error(" > Probably wrong hub selection, misspelling or missing hub config !!! " + preferred);
				}
			}		     
	    }
		for (String key : cfg.keySet()) {
		    if (!key.equals(first_key)) 
		    	loop_order.add(key);
		}
		log.info("Will try the hubs in the following order : " + loop_order);
	}
	
	public boolean try_hub(String ip, int port) throws IOException{
		/*  checks that the hub console responds, then that the node
		    has no running sessions
		*/
		log.info(" > Hub ip : "+ip);
		try {
			URL url = new URL("http://" + ip + ":"+port+"/grid/console");		
			HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
			// Only a response message of exactly "OK" counts as available.
			if (!conn.getResponseMessage().equals("OK")) {
				log.info("Hub unavailable  : " + ip);
				return false;
			} else {				
				log.debug("Making http client connection ..");
				HttpClient client = new DefaultHttpClient();
				log.debug("Made http client connection .."+ client);
				// Sessions are queried on port 5555, not on the port argument.
				HttpGet get = new HttpGet("http://"+ip+":"+5555+"/wd/hub/sessions");
				log.debug("HttpGet"+ get);
				HttpResponse resp = client.execute(get);
				String json = EntityUtils.toString(resp.getEntity());			
				client.getConnectionManager().shutdown();
				JSONObject obj = (JSONObject)JSONValue.parse(json);
				String value = obj.get("value").toString();
				log.debug("URL:"+url+"\n"+value);
				// A "value" of exactly "[]" means no sessions; anything else counts as busy.
				if (value.equals("[]")){ // no running sessions
					hub = "http://"+ip+":"+port+"/wd/hub";  
					log.info("Executing the tests on ----> ["+hub+"]");
					return true;
				} else {
					log.info("Warning : Node is busy running tests on session: [ +id+ ]");
					return false;
				}
			}
		} catch (ConnectException e) {
			log.info("Connection timeout or refused : " +ip +":" +e.getMessage());
			return false;
		}
	}

	public boolean try_hubs() throws IOException{
		int port;
		for (String hub_key : loop_order) { 
			log.info("> trying hub : "+hub_key);
			if (hub_key.contains(".")) {
				hub_ip = hub_key;
				// A bare IP entry always uses port 4444.
				port=4444;
			} else {
				HashMap<String, ?> info = (HashMap<String, ?>) cfg.get(hub_key);				
				hub_ip = (String)info.get("ip");
				port = ((Long)info.get("port")).intValue();
			}	
			if (try_hub(hub_ip,port))
				return true;
		}
		return false;
	}

	public String loop_hubs (int wait_time,int total_time)
			throws IOException, InterruptedException {

		// Runs loop_counts+1 rounds, sleeping wait_time minutes after every failed round,
		// including the last. Example: wait 5, total 30 gives 7 rounds and 35 minutes of sleep.
		// wait_time 0 throws ArithmeticException.
		int loop_counts = total_time / wait_time;

		for (int i = 0; i <= loop_counts; i++) {
			log.info("> Hub selection loop :" + i);
			if (try_hubs()) {
				return hub;
			}
			log.debug(" > sleeping  for " + wait_time + "min.");
			TimeUnit.MINUTES.sleep(wait_time);
		}
		log.error("* There is no available selenium Nodes/Hub in VMs.");

		return null;
	}

	public String auto_select_hub (String hub,int wait_time,int total_time) {
		/*
		 * Used for sequencing: make a round-robin selection attempt if HUB
		 * wasn't explicitly specified on command line
		 */
				
		String wait = System.getProperty("wait");
		// "wait" is in milliseconds; unset or empty means 0.
		Integer sleep_time = (wait!=null && ! wait.isEmpty())?Integer.parseInt(wait):0;	
		if (utils.is_unix()) {
			// on unix, wait before starting (random up to max_start_wait_time unless "wait" is set)
			if (sleep_time==0) {
				// Random delay of 0–9999 ms with the default max_start_wait_time.
				sleep_time=(int) (Math.random()*this.max_start_wait_time);
			}
			log.info("Waiting (ms); : "+sleep_time);
			try {
				Thread.sleep(sleep_time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
		this.set_loop_order(hub);
								
		try {
			// A null result (no free hub) is returned as it is; only exceptions become an
			// AssertionError.
			hub = this.loop_hubs(wait_time, total_time);
		} catch (Exception e) {		
			e.printStackTrace();
			String msg = "The hub manager could not pick a HUB ! "+ e.getMessage();
			log.error(msg);
			throw new AssertionError(msg);							
		}	
		
		// Returns the selected hub URL, which is also stored in the field this.hub.
		return hub;
		
	}

}
